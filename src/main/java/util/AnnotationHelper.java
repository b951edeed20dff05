package util;

import gate.AnnotationSet;
import gate.Utils;

import java.util.List;

/**
 * Helpers for working with annotation sets.
 */
public class AnnotationHelper {

    /**
     * Returns the set's annotations in text order, earliest start offset first.
     */
    public static List sortAnnotationsByStartOffset(AnnotationSet annotations) {
        return Utils.inDocumentOrder(annotations);
    }
}
