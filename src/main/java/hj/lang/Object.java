package hj.lang;

/**
 * The root class of HJ objects; isolated regions lock them.
 */
public class Object
{
}
