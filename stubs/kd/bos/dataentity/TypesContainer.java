// Stand-in for the Kingdee platform's TypesContainer: creates objects of classes named by a string.
package kd.bos.dataentity;

public class TypesContainer {

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("type not found: " + className, e);
        }
    }
}
