package demo;

/** The field xnum is renamed to enum in the class file by the tests. */
public class Keywords {
    public int xnum;
    public static final Other REF = null;
}

class Other { }
