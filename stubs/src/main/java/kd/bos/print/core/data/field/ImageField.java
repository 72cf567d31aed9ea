// Stand-in for the Kingdee platform's ImageField: a print value that is an image, by its path.
package kd.bos.print.core.data.field;

public class ImageField extends Field {

    public ImageField(String path) {
        super(path);
    }
}
