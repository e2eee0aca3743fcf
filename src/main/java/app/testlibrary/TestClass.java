/*
 * Holds one static method, e, whose body is empty.
 */
package app.testlibrary;

public class TestClass {

    public static void e() {
    }
}
