/*
 * Builds the ZHTEUC converter of a character data file into a folder:
 *   mvn -B -q compile
 *   java -cp target/classes examples/BuildConverter.java examples/MYZHT32EUC.dat target
 */
import oracle.gss.util.CharConvBuilder.CharConvZHTEUCBuilder;

public class BuildConverter {
    public static void main(String[] args) throws Exception {
        // args[0] is the character data file and args[1] the output folder; fewer than two
        // arguments throws ArrayIndexOutOfBoundsException.
        new CharConvZHTEUCBuilder().buildGLB(null, args[1], null, args[0], true);
        System.out.println("Built in " + args[1] + " from " + args[0]);
    }
}
