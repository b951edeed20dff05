/*
 * Runs the KeyPhraseExtractor PR as GATE would. Each test creates it through Factory from its
 * creole.xml defaults plus given parameters, and passes documents through a fresh corpus pipeline.
 * It then checks either the phrase counts kept while training or the KeyPhrase annotations and
 * features written with training off. Documents are built in memory with Sentence and Token
 * annotations, so no other plugin is needed. One extractor keeps its counts from run to run, so a
 * test can train and then extract with the same object.
 */
package keywords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.thoughtworks.xstream.XStreamException;

import gate.Annotation;
import gate.Corpus;
import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.Utils;
import gate.creole.ExecutionException;
import gate.creole.Plugin;
import gate.creole.ResourceInstantiationException;
import gate.creole.SerialAnalyserController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyPhraseExtractorTest {

    @BeforeClass
    public static void registerPlugin() throws Exception {
        // Sandbox mode must be set before Gate.init, so that initialisation does not read user or
        // site configuration files.
        Gate.runInSandbox(true);
        Gate.init();
        // The plugin as the build leaves it before install: target/classes with its creole.xml.
        Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(new File("target/classes").toURI().toURL()));
    }

    /** A PR as GATE creates it: its creole.xml defaults, then the given parameters. */
    private static KeyPhraseExtractor extractor(Object... parameters) throws Exception {
        // Creation runs the PR's initialisation, so a model named by urlOfModel is read here, and
        // a failure surfaces as ResourceInstantiationException. Parameters go in as alternating
        // name and value pairs.
        return (KeyPhraseExtractor)Factory.createResource("keywords.KeyPhraseExtractor", Utils.featureMap(parameters));
    }

    /** Runs the PR over the documents in a corpus pipeline. */
    private static void run(KeyPhraseExtractor extractor, Document... documents) throws Exception {
        SerialAnalyserController pipeline = (SerialAnalyserController)Factory.createResource("gate.creole.SerialAnalyserController");
        pipeline.add(extractor);
        Corpus corpus = Factory.newCorpus("corpus");
        corpus.addAll(Arrays.asList(documents));
        pipeline.setCorpus(corpus);
        // The controller calls the PR once per document in corpus order. Pipeline and corpus are
        // new each time, but the PR and what it has counted carry over.
        pipeline.execute();
    }

    /** A Sentence for each full stop and a Token (string, length, root) for each word, added last word first. */
    private static Document document(String text) throws Exception {
        Document document = Factory.newDocument(text);
        // Each match runs up to and including the next full stop, so the space after a stop starts
        // the next sentence: "Big data. Mining ai works." gives [0,9) and [9,26).
        for (Matcher sentence = Pattern.compile("[^.]+\\.?").matcher(text); sentence.find();) {
            Utils.addAnn(document.getAnnotations(), sentence.start(), sentence.end(), "Sentence", Factory.newFeatureMap());
        }
        List<MatchResult> words = new ArrayList<MatchResult>();
        for (Matcher word = Pattern.compile("\\w+").matcher(text); word.find();) {
            words.add(word.toMatchResult());
        }
        // Reversing makes annotation ids run opposite to text order, so walking tokens by id
        // instead of by offset would read the words backwards.
        Collections.reverse(words);
        for (MatchResult word : words) {
            // Root is the lower-cased word, matching the lower-case keys asserted in the phrases
            // map, while KeyPhrase strings keep the text's case.
            Utils.addAnn(document.getAnnotations(), word.start(), word.end(), "Token", Utils.featureMap("string", word.group(),
                    "length", String.valueOf(word.group().length()), "root", word.group().toLowerCase()));
        }
        return document;
    }

    private static KeyPhraseExtractor trained(Object... parameters) throws Exception {
        KeyPhraseExtractor extractor = extractor(parameters);
        // In these three training documents, pasta and time each occur in two, graph theory in one
        // and quantum in none.
        run(extractor, document("Graph theory studies networks."), document("Cooking pasta takes time."),
                document("Pasta recipes need time."));
        return extractor;
    }

    /**
     * Sixteen words in five sentences; Quantum occurs three times, and Quantum computing and Graph
     * theory twice each.
     */
    private static final String TEXT = "Quantum computing is new. Quantum computing is hard. Quantum ideas. Graph theory helps. Graph theory works.";

    private static List<String> keyPhrases(Document document) {
        List<String> keyPhrases = new ArrayList<String>();
        for (Annotation keyPhrase : Utils.inDocumentOrder(document.getAnnotations().get("KeyPhrase"))) {
            keyPhrases.add(keyPhrase.getFeatures().get("string") + "=" + keyPhrase.getFeatures().get("TFIDFScore"));
        }
        return keyPhrases;
    }

    @Test
    public void createdWithDefaultsLoadsTheShippedStopWords() throws Exception {
        KeyPhraseExtractor extractor = (KeyPhraseExtractor)Factory.createResource("keywords.KeyPhraseExtractor");
        // The default stop-word list is read at creation, and a model URL naming no file makes
        // creation itself fail.
        assertTrue(extractor.getProhibitedSetOfWords().contains("the"));
        assertThrows(ResourceInstantiationException.class,
                () -> extractor("urlOfModel", new File("target/no-such-model.xml").toURI().toURL()));
    }

    @Test
    public void trainingCountsEachPhraseOncePerDocumentWithinSentences() throws Exception {
        KeyPhraseExtractor extractor = extractor("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2);
        // The second document's "mining. Data" lies inside a sentence of the first document, but not inside one of its own.
        run(extractor, document("Big data. Mining ai works."), document("We study data mining. Data mining pays."));
        Map<String, Integer> phrases = extractor.getPhrasesMap();
        // Data mining occurs twice in the second document but counts once, while data counts 2
        // because both documents hold it; mining data could only exist if a phrase crossed a full
        // stop.
        assertEquals(Integer.valueOf(1), phrases.get("data mining"));
        assertEquals(Integer.valueOf(2), phrases.get("data"));
        assertEquals(Integer.valueOf(1), phrases.get("mining ai"));
        assertNull(phrases.get("mining data"));
        assertNull(phrases.get("we study"));
        assertNull(phrases.get("ai"));

        // With sections, each section counts as a document, and a document without sections adds nothing.
        KeyPhraseExtractor bySection = extractor("maximumLengthOfKeyPhrase", 2);
        Document sections = document("Data mining rocks. Data mining rules.");
        Utils.addAnn(sections.getAnnotations(), 0, 18, "TopicalSegment", Factory.newFeatureMap());
        Utils.addAnn(sections.getAnnotations(), 18, 37, "TopicalSegment", Factory.newFeatureMap());
        run(bySection, sections, document("Data mining."));
        // Each of the two sections counts data mining once, giving 2; counting the unsectioned
        // document would have made it 3.
        assertEquals(Integer.valueOf(2), bySection.getPhrasesMap().get("data mining"));
    }

    @Test
    public void extractionMarksTheBestScoringPhrasesFirst() throws Exception {
        KeyPhraseExtractor extractor = trained("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2,
                "featuresToTransfer", Arrays.asList("root"));
        extractor.setTrainingMode(false);
        Document document = document(TEXT);
        run(extractor, document);

        // Quantum is the only phrase with three occurrences and is in no training document, so it
        // heads the ranking.
        assertEquals("Quantum", document.getFeatures().get("KeyPhrase1"));
        // 16 tokens give 16 + 8 phrases; "graph theory" occurs twice here and in one of 3 training documents.
        Annotation graphTheory = null;
        for (Annotation keyPhrase : document.getAnnotations().get("KeyPhrase")) {
            if (keyPhrase.getFeatures().get("string").equals("Graph theory")) graphTheory = keyPhrase;
            assertFalse(keyPhrase.getFeatures().get("string").equals("new"));
        }
        // The tolerance demands the exact form ln(3/(1+1)) × 2/24, about 0.405 × 0.083 ≈ 0.034,
        // with the training count raised by one in the denominator.
        assertEquals(Math.log(3.0 / 2) * 2 / 24, Double.parseDouble((String)graphTheory.getFeatures().get("TFIDFScore")), 1e-12);
        assertEquals("2", graphTheory.getFeatures().get("NumberOfOccurences"));
        // Root is a transferred feature here, carrying the value graph.
        assertEquals("graph", graphTheory.getFeatures().get("root"));

        extractor.setMaximumNumberOfKeyPhrasesToExtract(1);
        extractor.setInputSectionAnnotation("TopicalSegment");
        Document sectioned = document(TEXT);
        // addAnn returns the new id, which is looked up to keep the annotation the PR writes its
        // ranks onto.
        Annotation section = sectioned.getAnnotations().get(Utils.addAnn(sectioned.getAnnotations(), 0, TEXT.length(), "TopicalSegment", Factory.newFeatureMap()));
        run(extractor, sectioned);
        // With one phrase allowed, each of its occurrences is still marked: Quantum's three
        // occurrences give three annotations, and the rank goes on the section rather than the
        // document.
        assertEquals(3, sectioned.getAnnotations().get("KeyPhrase").size());
        assertEquals("Quantum", section.getFeatures().get("KeyPhrase1"));
        assertNull(section.getFeatures().get("KeyPhrase2"));
    }

    @Test
    public void saveWritesTheModelTrimmedToItsFinalSize() throws Exception {
        KeyPhraseExtractor extractor = extractor("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2, "maximumNumberOfPhrasesInModel", 3);
        // After both documents, data, mining and data mining stand at 2, and rocks, rules and
        // their pairs with mining at 1; a model limit of 3 keeps exactly the three at 2.
        run(extractor, document("Data mining rocks."), document("Data mining rules."));
        StringWriter model = new StringWriter();
        extractor.save(model);
        assertTrue(model.toString().contains("<string>data mining</string>"));
        assertFalse(model.toString().contains("rocks"));
        // The full counts stay in memory, so training can go on.
        assertEquals(Integer.valueOf(1), extractor.getPhrasesMap().get("rocks"));
    }

    @Test
    public void loadReadsASavedModelAndRefusesOtherTypes() throws Exception {
        KeyPhraseExtractor extractor = trained("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2);
        File file = File.createTempFile("model", ".xml");
        file.deleteOnExit();
        extractor.save(new FileWriter(file));
        // The saved model is read back at creation through urlOfModel, and must equal the
        // trainer's counts and yield the same phrases and scores.
        KeyPhraseExtractor loaded = extractor("urlOfModel", file.toURI().toURL(), "trainingMode", false,
                "inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2);
        assertEquals(extractor.getPhrasesMap(), loaded.getPhrasesMap());

        extractor.setTrainingMode(false);
        Document byTrainer = document(TEXT);
        Document byLoaded = document(TEXT);
        run(extractor, byTrainer);
        run(loaded, byLoaded);
        assertEquals(keyPhrases(byTrainer), keyPhrases(byLoaded));
        assertFalse(keyPhrases(byLoaded).isEmpty());

        // XML naming a java.io.File is refused with XStreamException instead of being read as a
        // model.
        assertThrows(XStreamException.class, () -> loaded.load(new InputStreamReader(
                new ByteArrayInputStream("<list><java.io.File>/tmp</java.io.File></list>".getBytes("UTF-8")))));
    }

    @Test
    public void csvModelIsReadFromAFileEndingInCsv() throws Exception {
        File file = File.createTempFile("model", ".csv");
        file.deleteOnExit();
        // A blank line and a line without a count are skipped.
        Files.write(file.toPath(), "\"new york\",12\n\nmining\ndata,3\n".getBytes("UTF-8"));
        KeyPhraseExtractor extractor = extractor("urlOfModel", file.toURI().toURL());
        assertEquals(Integer.valueOf(12), extractor.getPhrasesMap().get("new york"));
        assertEquals(Integer.valueOf(3), extractor.getPhrasesMap().get("data"));
        // The quoted phrase keeps its space and loses its quotes, and only the two counted lines
        // enter the map.
        assertEquals(2, extractor.getPhrasesMap().size());

        // A URL stream may have nothing available yet; the whole model is still read.
        extractor.loadCSVModel(new InputStreamReader(new ByteArrayInputStream("data,4\n".getBytes("UTF-8")) {
            public int available() { return 0; }
        }));
        assertEquals(Integer.valueOf(4), extractor.getPhrasesMap().get("data"));

        // A count that is not a number fails the load, instead of being skipped like a line with
        // no count.
        assertThrows(NumberFormatException.class, () -> extractor.loadCSVModel(
                new InputStreamReader(new ByteArrayInputStream("data,many\n".getBytes("UTF-8")))));
    }

    @Test
    public void filteredTokensAreLeftOutOfPhrases() throws Exception {
        KeyPhraseExtractor extractor = extractor("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2,
                "tokenKindFilter", new ArrayList<String>(Arrays.asList("string")),
                "tokenValueFilter", new ArrayList<String>(Arrays.asList("mining")));
        Document document = document("Data mining tools.");
        run(extractor, document);
        // With the token whose string is mining left out, data and tools become neighbours and
        // form data tools.
        assertEquals(Integer.valueOf(1), extractor.getPhrasesMap().get("data tools"));
        assertNull(extractor.getPhrasesMap().get("mining"));
        assertNull(extractor.getPhrasesMap().get("data mining"));
        // Filtering affects only phrase building; the Token annotations stay in the document.
        assertEquals(3, document.getAnnotations().get("Token").size());
    }

    @Test
    public void trainingCapTrimsWholeFrequencyBands() throws Exception {
        KeyPhraseExtractor extractor = extractor("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2,
                "maximumNumberOfPhrasesToStoreWhileTraining", 5, "maximumNumberOfPhrasesInModel", 3);
        // The sixth phrase, "rules", crosses the cap: every phrase seen once goes, leaving 2 of the limit's 3.
        run(extractor, document("Data mining rocks."), document("Data mining rules."));
        Map<String, Integer> phrases = extractor.getPhrasesMap();
        // Data and mining reach 2 before rules arrives. The trim then drops every count of 1, and
        // data mining and mining rules are counted afresh at 1, giving 4 entries.
        assertEquals(Integer.valueOf(2), phrases.get("data"));
        assertNull(phrases.get("rocks"));
        assertEquals(Integer.valueOf(1), phrases.get("data mining"));
        assertEquals(4, phrases.size());
    }

    @Test
    public void lengthSettingsThatCannotBeServedFail() throws Exception {
        KeyPhraseExtractor extractor = extractor("inputSectionAnnotation", "", "maximumLengthOfKeyPhrase", 2);
        run(extractor, document("Data mining rocks."));
        // Counts made with phrases of up to two words cannot serve a limit of three, so both the
        // training run and the extraction run fail.
        extractor.setMaximumLengthOfKeyPhrase(3);
        assertThrows(ExecutionException.class, () -> run(extractor, document("Data mining rules.")));
        extractor.setTrainingMode(false);
        assertThrows(ExecutionException.class, () -> run(extractor, document("Data mining rules.")));

        // A minimum above the maximum, or a minimum of 0, is rejected when the pipeline runs, not
        // when the PR is created.
        assertThrows(ExecutionException.class, () -> run(extractor("minimumLengthOfKeyPhrase", 3, "maximumLengthOfKeyPhrase", 2),
                document("Data mining rules.")));
        assertThrows(ExecutionException.class, () -> run(extractor("minimumLengthOfKeyPhrase", 0), document("Data mining rules.")));
    }
}
