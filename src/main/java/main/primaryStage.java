/*
 * Holds a static setTitle method that always throws UnsupportedOperationException.
 */
package main;

class primaryStage {
    static void setTitle(String javaFx_Dialog) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
