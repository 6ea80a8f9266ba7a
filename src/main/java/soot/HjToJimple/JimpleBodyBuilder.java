package soot.HjToJimple;

/**
 * Builds the Jimple body of a method from its AST: the Java statements and expressions through
 * Soot's Java body builder. The HJ constructs (regions, points, arrays) reach it only from the HJ
 * front end, which is a stand-in in this build (see README).
 */
public class JimpleBodyBuilder extends soot.javaToJimple.JimpleBodyBuilder {
}
