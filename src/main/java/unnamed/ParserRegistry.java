/*
 * Compares dotted version numbers, parses a version string into major, minor and patch, and runs a
 * parser class chosen by a version number. Classes are looked up by name and cached in a table on
 * one shared instance.
 */
package unnamed;

import java.applet.Applet;

public class ParserRegistry {
    private FastHashtable parserCache = new FastHashtable(7);

    /**
     * The static initializer runs getInstance while instance is still null, so this creates the
     * single instance.
     */
    private static ParserRegistry instance = getInstance();

    public static boolean isAtLeast(String str1, String str2) throws NumberFormatException
    {
        // Non-numeric parts throw NumberFormatException. Null or empty strings split to null,
        // which gives false. Example: "1.10" against "1.9" compares 10 with 9 and returns true.
        return isAtLeast(splitToInts(str1, "."), splitToInts(str2, "."));
    }

    /**
     * True when numbers1 is greater at the first shared position that differs; when all shared
     * positions are equal, numbers1 must be at least as long. Null or empty arrays give false.
     */
    public static boolean isAtLeast(int numbers1[], int numbers2[])
    {
        if (numbers1 == null || numbers2 == null ||
            numbers1.length < 1 || numbers2.length < 1)
            return false;

        for (int i = 0; i < Math.min(numbers1.length, numbers2.length); i++)
            if (numbers1[i] != numbers2[i])
                return numbers1[i] > numbers2[i];

        // Equal shared parts with a shorter first array give false. Example: [1,2] against
        // [1,2,0].
        if (numbers1.length < numbers2.length)
            return false;

        return true;
    }

    private static int[] splitToInts(String str, String delimiter) throws NumberFormatException
    {
        if (str == null || delimiter == null ||
            str.length() < 1 || delimiter.length() < 1)
            return null;

        String strings[] = Statics.parseStrings(str, delimiter);
        int ints[] = new int[strings.length];
        for (int i = 0; i < ints.length; i++)
            ints[i] = new Integer(strings[i]).intValue();

        return ints;
    }

    /**
     * Compares the major number with num's integer part, and the minor number with the digits
     * after the dot in num's string form. Example: [4,2] against 4.1 gives 2 >= 1, so true.
     * numbers1 needs at least two elements.
     */
    public static boolean isAtLeast(int numbers1[], double num)
    {
        boolean result = false;

        if (numbers1[0] > num)
            result = true;
        else if (numbers1[0] == ((int) num) && numbers1[1] >= splitToInts(String.valueOf(num), ".")[1])
            result = true;
            
        return result;
    }

    public static String toString(int numbers1[])
    {
        // Needs at least three elements.
        return (String.valueOf(numbers1[0]) + "." + numbers1[1] + "." + numbers1[2]);
    }

    public static int[] parseVersion(String versionString)
    {
        int version[]; /* Default to version 3 */
        version = new int[3];
        // Missing parts stay 0.
        version[0] = 3;

        if (versionString == null)
            return version;

        try {
            String numbers[];
            numbers = Statics.parseStrings(versionString, ".");
            version[0] = Integer.parseInt(numbers[0]);
            // A third part is read only when there are exactly three parts. With four or more
            // parts, the patch stays 0.
            if (numbers.length > 1) {
                version[1] = Integer.parseInt(numbers[1]);
                if (numbers.length == 3)
                    version[2] = Integer.parseInt(numbers[2]);
            }
            /* Version 3.5 is treated as 4.0. */
            if (version[0] == 3 && version[1] == 5) {
                version[0] = 4;
                version[1] = 0;
            }
        }
        catch (Exception e) {
            // Parts parsed before the failure are kept. Example: "4.x" yields [4,0,0].
            System.err.println("ERROR: invalid HCVersion: " + versionString);
        }

        return version;
    }

    public static String parseWithVersionParser(double version, String parameter, Object source, Applet target)
    {
        try {
            // Example: version 4.0 gives the cache key "HCParser4.0", and the class is looked up
            // as "HCParser4_0". A new parser instance is made on each call.
            String parserClassName = "HCParser" + version;
            Class parserClass = (Class) instance.parserCache.get(parserClassName);
            if (parserClass == null) {
                parserClass = Statics.forName(parserClassName.replace('.', '_'));
                instance.parserCache.put(parserClassName, parserClass);
            }
            return ((HCParserInterface) parserClass.newInstance()).parse(parameter, source, target);
        }
        catch (Exception e) {
            System.err.println("\n***************************\n\n" +
                               "You need the ver" + version + " parameter parser to view this Honeycomb.\n" +
                               "Please upgrade your webpage to meet newer specs, or contact Acme Software for assistance.\n\n" +
                               "***************************\n");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the instance only when none exists. The static initializer is the only caller shown.
     */
    private synchronized static ParserRegistry getInstance()
    {
        if (instance != null)
            return instance;
        else
            return new ParserRegistry();
    }

    protected ParserRegistry()
    {
    }

}
