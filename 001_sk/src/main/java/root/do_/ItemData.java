package root.do_;

/**
 * Item fields as plain strings, with only the ninth field typed as an Integer.
 */
public interface ItemData {
    String getField1();

    String getField2();

    String getField3();

    String getField4();

    String getField5();

    String getField6();

    String getField7();

    String getField8();

    Integer getField9();

}
