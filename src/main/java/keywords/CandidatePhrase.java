/*
 * Keeps one phrase's occurrences as two parallel lists of start and end token positions. Its
 * TF-IDF score comes from the extractor, using the occurrence count and the total number of
 * phrases in the current document.
 */
package keywords;

import java.util.ArrayList;
import java.util.List;

/**
 * One distinct phrase of a document or section, with the token positions of each of its
 * occurrences. Its own order puts the highest TF-IDF score first.
 */
public class CandidatePhrase implements Comparable<CandidatePhrase> {

    private KeyPhraseExtractor extractor;
    private String phrase;
    private int numberOfPhrasesInCurrentDocument;
    private List<Integer> startIndices = new ArrayList<Integer>();
    private List<Integer> endIndices = new ArrayList<Integer>();

    public CandidatePhrase(KeyPhraseExtractor extractor, String phrase, int startIndex, int endIndex,
            int numberOfPhrasesInCurrentDocument) {
        this.extractor = extractor;
        this.phrase = phrase;
        this.numberOfPhrasesInCurrentDocument = numberOfPhrasesInCurrentDocument;
        addNewOccurence(startIndex, endIndex);
    }

    public void addNewOccurence(int startIndex, int endIndex) {
        startIndices.add(startIndex);
        endIndices.add(endIndex);
    }

    public int numberOfOccurences() {
        // Both lists grow together in addNewOccurence, so either size is the count, and a new
        // phrase starts at 1.
        return startIndices.size();
    }

    public double tfidfScore() {
        // The score is not cached: each call, including each comparison during a sort, asks the
        // extractor again.
        return extractor.tfidfScore(phrase, numberOfOccurences(), numberOfPhrasesInCurrentDocument);
    }

    public List<Integer> startIndices() {
        return startIndices;
    }

    public List<Integer> endIndices() {
        return endIndices;
    }

    public int compareTo(CandidatePhrase other) {
        // The arguments are swapped so that a higher score sorts earlier.
        return Double.compare(other.tfidfScore(), tfidfScore());
    }
}
