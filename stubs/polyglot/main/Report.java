/* Stand-in for Polyglot 2.x, which no registry serves (see README): only the types and members this project calls. */
package polyglot.main;

/** Debug reporting by topic. The stand-in enables no topic. */
public class Report {
    public static boolean should_report(String topic, int level) {
        return false;
    }

    public static void report(int level, String message) {
        System.err.println(message);
    }
}
