package keywords;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the spans of the current document's parent annotations, such as sentences, so that a
 * phrase can be kept within one of them.
 */
public class ParentPhraseContainer {

    // Start offset of each parent mapped to its end offset; of parents that start together, the
    // longest is kept, since it holds every span of the others.
    private TreeMap<Long, Long> parentRanges = new TreeMap<Long, Long>();

    /**
     * Forgets the ranges of the previous document.
     */
    public void init() {
        parentRanges.clear();
    }

    public void addParentRange(AnnotationSet parents) {
        for (Annotation parent : parents) {
            parentRanges.merge(Utils.start(parent), Utils.end(parent), Math::max);
        }
    }

    /**
     * True only when both annotations lie inside one recorded parent span.
     */
    public boolean areFromTheSameParent(Annotation first, Annotation last) {
        Map.Entry<Long, Long> parent = parentRanges.floorEntry(Utils.start(first));
        return parent != null && Utils.end(first) <= parent.getValue()
                && Utils.start(last) >= parent.getKey() && Utils.end(last) <= parent.getValue();
    }
}
