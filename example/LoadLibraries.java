import lanlator.util.LibraryBundle;

/**
 * Loads a native library and its dependency from the directories of java.library.path.
 * Usage: LoadLibraries LIBRARY DEPENDENCY
 */
public class LoadLibraries {
    public static void main(String[] args) {
        LibraryBundle bundle = new LibraryBundle();
        bundle.registerLibrary(args[0], args[1]);
        bundle.loadLibraries();

        for (String libname : args) {
            System.out.printf("%s loaded: %s%n", libname, bundle.isLoaded(libname));
        }
    }
}
