// Stand-in for pixy.meta.image.Comments (the "pixymeta" library, which no registry here serves):
// the comments read from a GIF by pixy.meta.Metadata.
package pixy.meta.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pixy.meta.Metadata;

/**
 * The comment extensions of an image, in file order.
 */
public class Comments extends Metadata {

    private final List<String> comments;

    /**
     * @param comments the comments, in file order
     */
    public Comments(List<String> comments) {
        this.comments = Collections.unmodifiableList(new ArrayList<>(comments));
    }

    /**
     * @return the comments, in file order
     */
    public List<String> getComments() {
        return comments;
    }
}
