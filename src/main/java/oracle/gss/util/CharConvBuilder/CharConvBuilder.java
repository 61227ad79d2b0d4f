package oracle.gss.util.CharConvBuilder;

/**
 * CharConvBuilder
 * 
 * Base class of the character set converter builders.
 */
public class CharConvBuilder {
    /* folder of the converters inside an archive */
    public static final String CONVERTERDIR = "oracle/sql/converter/";

    /* name of the converter built for an Oracle character set id */
    public static String formatCharConvClassName(int id) {
        // For example, id 1 gives "CharConv1".
        return "CharConv" + id;
    }
}
