package unnamed;

public abstract class TextBase {
}
