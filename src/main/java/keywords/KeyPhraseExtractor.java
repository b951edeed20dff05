/*
 * Counts, over a training collection, in how many documents or sections each word sequence of a
 * chosen length range appears, and then uses those counts to score and annotate key phrases in new
 * documents by TF-IDF. execute picks the path from trainingMode: collectTrainingData fills
 * phrase2IDFMap and numberOfDocumentsInCollection, while extractPhrases builds CandidatePhrase
 * records whose scores come from tfidfScore, sorts them and writes annotations and features. Both
 * paths share sentenceContainer for sentence bounds, the prohibited-word set read in init, and
 * filteringFeaturesMap, which is rebuilt on every execute. The model can be saved as XML and
 * loaded from XML or CSV, from code or through the two GUI actions. init must run before execute
 * so that the map, the container and the word set exist.
 */
package keywords;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gate.Annotation;
import gate.AnnotationSet;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.gui.ActionsPublisher;
import gate.gui.MainFrame;
import gate.util.Err;
import gate.util.SimpleFeatureMapImpl;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import util.AnnotationHelper;

/**
 * This class is the implementation of the resource KeyPhraseExtractor.
 */
public class KeyPhraseExtractor extends AbstractLanguageAnalyser implements ActionsPublisher{

    private static final boolean DEBUG = false;

    /**
     * Holds the Sentence ranges of the current document. execute clears it, addParentRange fills
     * it, and areFromTheSameParent uses it to keep multi-word phrases inside one sentence.
     */
    private ParentPhraseContainer sentenceContainer;
    /**
     * When set, trimming messages go to the java.util.logging logger with this name. When null,
     * they go to standard output.
     */
    private String loggerName = null;
    /**
     * The actions returned by getActions. The constructor adds load, save and a trailing null
     * entry, and cleanup sets the list to null.
     */
    protected List actionsList;
    /**
     * The N of the IDF term. Training adds one per document when no section type is set, otherwise
     * one per section annotation. load and loadCSVModel overwrite it.
     */
    private int numberOfDocumentsInCollection;
    /**
     * Maps a lowercased phrase to the number of documents or sections it appeared in at least
     * once. It holds document frequencies, and tfidfScore turns them into the IDF part of the
     * score.
     */
    private Map<String, Integer> phrase2IDFMap;
    /**
     * Largest phrase length the counts were gathered for. It is fixed by the first training
     * document and checked by later training and by extraction.
     */
    private int dataCollectedForPhrasesUpToThisLength = 0;
    /**
     * Smallest phrase length the counts were gathered for. It is set and checked together with the
     * upper bound.
     */
    private int dataCollectedForPhrasesOfAtLeastThisLength = 0;
    /**
     * Lowercased lines of the word list at wordsProhibitedAtStartOfPhrase. No counted or extracted
     * phrase may begin or end with one of them.
     */
    private Set wordsProhibitedOfPhraseSet;

    /**
     * Menu action that loads a model chosen in a file dialog. A name ending in csv goes to
     * loadCSVModel and any other name goes to the XML loader. The work runs on a separate
     * minimum-priority thread named ModelLoader, and the GUI stays locked until the finally block
     * unlocks it, whether or not loading failed.
     */
    protected class LoadModelAction extends AbstractAction
    {
        public LoadModelAction()
        {
            super("Load model");
            putValue(SHORT_DESCRIPTION, "Loads training data from a file");
        }

        public void actionPerformed(ActionEvent evt)
        {
            Runnable runnable = new Runnable(){
                public void run(){
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if(fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Loading model...");

                            if (file.getName().endsWith("csv")) {
                                loadCSVModel(new FileReader(file));
                            } else {
                                KeyPhraseExtractor.this.load(new FileReader(file));
                            }

                        } catch(IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate", JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                        }
                        catch(NumberFormatException ex) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ex.toString(), "Gate", JOptionPane.ERROR_MESSAGE);
                            ex.printStackTrace(Err.getPrintWriter());
                        }
                        finally
                            {
                                MainFrame.unlockGUI();
                            }
                    }
                }
            };
            Thread thread = new Thread(runnable, "ModelLoader");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Menu action that writes the model to a file chosen in a save dialog. save itself flushes and
     * closes the FileWriter. The work runs on its own minimum-priority thread, and the GUI is
     * unlocked in finally.
     */
    protected class SaveModelAction extends AbstractAction
    {
        public SaveModelAction()
        {
            super("Save model");
            putValue(SHORT_DESCRIPTION, "Saves the training data to a file");
        }

        public void actionPerformed(ActionEvent evt)
        {
            Runnable runnable = new Runnable(){
                public void run()
                {
                    JFileChooser fileChooser = MainFrame.getFileChooser();
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    fileChooser.setMultiSelectionEnabled(false);
                    if(fileChooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        try {
                            MainFrame.lockGUI("Saving model...");
                            FileWriter fileWriter = new FileWriter(file);
                            KeyPhraseExtractor.this.save(fileWriter);
                        } catch(IOException ioe) {
                            JOptionPane.showMessageDialog(null, "Error!\n" + ioe.toString(), "Gate", JOptionPane.ERROR_MESSAGE);
                            ioe.printStackTrace(Err.getPrintWriter());
                        } catch(Exception ex) {
                            System.out.println("Some sort of unexpected exception has been caught");
                            System.out.println(ex.getClass().getName());
                            ex.printStackTrace();
                        }
                        catch(Throwable ex) {
                            System.out.println("Some sort of unexpected throwable that's not an exception has been caught");
                            System.out.println(ex.getClass().getName());
                            ex.printStackTrace();
                        }
                        finally {
                            MainFrame.unlockGUI();
                        } } }
            };
            Thread thread = new Thread(runnable, "ModelSaver(serialisation)");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Builds the two GUI actions once per instance. A null entry is appended after them in the
     * list.
     */
    public KeyPhraseExtractor() {
        actionsList = new ArrayList();
        actionsList.add(new LoadModelAction());
        actionsList.add(new SaveModelAction());
        actionsList.add(null);
    }

    /**
     * Returns the live list, which is null after cleanup because init does not rebuild it.
     */
    public List getActions(){ return actionsList; }


    /**
     * Replaces the model with one read from XStream XML. The expected content is an ArrayList
     * holding, in order, the minimum length, the maximum length and the document count as
     * Integers, then a HashMap from phrase to count, which is the layout save writes. The fields
     * are reset first, so a parse failure leaves an empty model and not the previous one. A list
     * of another shape makes the casts below throw.
     */
    public void load(InputStreamReader fileReader) throws IOException {
        this.phrase2IDFMap = new HashMap<String, Integer>();
        this.dataCollectedForPhrasesOfAtLeastThisLength = 0;
        this.dataCollectedForPhrasesUpToThisLength = 0;
        this.numberOfDocumentsInCollection = 0;

        XStream xstream = new XStream();
        // Clears all permissions first. After that, only null, primitives and the listed classes
        // may appear in the file, and any other type makes fromXML throw. The saved <list> and
        // <map> elements are read as the List and Map interfaces, so those are listed too.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {ArrayList.class, HashMap.class, Integer.class, String.class, List.class, Map.class});
        ArrayList loadedData;
        try {
            loadedData = (ArrayList)xstream.fromXML(fileReader);
        } finally {
            // The reader is closed whether or not parsing succeeded.
            fileReader.close();
        }
        this.dataCollectedForPhrasesOfAtLeastThisLength = ((Integer)loadedData.get(0)).intValue();
        this.dataCollectedForPhrasesUpToThisLength = ((Integer)loadedData.get(1)).intValue();
        this.numberOfDocumentsInCollection = ((Integer)loadedData.get(2)).intValue();
        this.phrase2IDFMap = (HashMap<String, Integer>)loadedData.get(3);
        xstream = null;
    }


    /**
     * Replaces the model with phrase/count pairs, one per line. The length range is fixed at 1 to
     * 1, so extraction afterwards only passes its range check with both length parameters set to
     * 1. The document count is set to a fixed 3497, not derived from the file. When a phrase
     * appears on two lines, the later line's count wins.
     */
    public void loadCSVModel(InputStreamReader fileReader) throws IOException {
        this.phrase2IDFMap = new HashMap<String, Integer>();
        this.dataCollectedForPhrasesOfAtLeastThisLength = 1;
        this.dataCollectedForPhrasesUpToThisLength = 1;
        this.numberOfDocumentsInCollection = 3497;

        String line;
        StringTokenizer strTok;
        String phrase = "";
        Integer count = null;
        String token;

        LineNumberReader lineReader = new LineNumberReader(fileReader);
        while ((line = lineReader.readLine()) != null) {
            // Spaces are not delimiters, so a multi-word phrase stays one token. The line "new
            // york",12 gives the phrase new york with count 12, and any further tokens are
            // ignored. A line without a count is skipped. Phrases are not lowercased here.
            strTok = new StringTokenizer(line, "\t\n\r\f'\",");
            while (strTok.hasMoreTokens()) {
                token = strTok.nextToken().trim();
                if (phrase.equals("")) {
                    phrase = token;
                } else if (count == null) {
                    // new Integer throws NumberFormatException on a non-numeric count, which ends
                    // the whole load.
                    count = new Integer(token);
                }
            }
            if (count != null) phrase2IDFMap.put(phrase, count);
            // Both values are reset so each line is parsed on its own and no phrase carries over
            // into the next line.
            phrase = "";
            count = null;
        }
        lineReader.close();
    }


    /**
     * Returns the live map, not a copy, so changes the caller makes alter the model.
     */
    public Map<String, Integer> getPhrasesMap() {
        return phrase2IDFMap;
    }
    /**
     * Writes the model as XML in the layout load reads. The map is trimmed to
     * maximumNumberOfPhrasesInModel only for the write, and the finally block puts the untrimmed
     * clone back. For example, with 60,000 phrases and a limit of 50,000, the file gets the
     * trimmed map while training continues with all 60,000 counts. On success the writer is
     * flushed and closed.
     */
    public void save(Writer writer) throws IOException
    {
        Map copyOfPhrase2IDFMap = (HashMap)((HashMap)phrase2IDFMap).clone();
        try
        {
            trimMapIfGreaterThanFinalModelSize();

            XStream xstream = new XStream();
            ArrayList dataToSave = new ArrayList(4);
            dataToSave.add(new Integer(this.dataCollectedForPhrasesOfAtLeastThisLength));
            dataToSave.add(new Integer(this.dataCollectedForPhrasesUpToThisLength));
            dataToSave.add(new Integer(this.numberOfDocumentsInCollection));
            dataToSave.add(this.phrase2IDFMap);
            xstream.toXML(dataToSave, writer);
            writer.flush();
            writer.close();
        }
        finally
        {
            phrase2IDFMap = copyOfPhrase2IDFMap;
        }
    }

    /**
     * Resets the document count, the sentence container and the map, then loads a model when
     * urlOfModel is set. A path ending in csv is read as CSV, anything else as XML. An IOException
     * is wrapped in ResourceInstantiationException. The prohibited-word set is built last and is
     * read from wordsProhibitedAtStartOfPhrase.
     */
    public Resource init() throws ResourceInstantiationException
    {
        numberOfDocumentsInCollection = 0;
        sentenceContainer = new ParentPhraseContainer();
        phrase2IDFMap = new HashMap<String, Integer>();

        if (urlOfModel != null) {
            try
            {
                if (urlOfModel.getPath().endsWith("csv")) {
                loadCSVModel(new InputStreamReader(urlOfModel.openStream()));
                } else {
                    load(new InputStreamReader(urlOfModel.openStream()));
                }
            }
            catch(IOException ex) {
                throw new ResourceInstantiationException(ex);
            } }
        wordsProhibitedOfPhraseSet = new HashSet();
        populateStopWordsSet(wordsProhibitedAtStartOfPhrase, wordsProhibitedOfPhraseSet);
        return this;
    }

    public void execute() throws ExecutionException
    {
        // Drops the previous document's sentences so that sentence checks see only this document.
        sentenceContainer.init();
        // Rebuilt on every call, so changes to the filter parameters between documents take
        // effect.
        initFilteringMap();
        if(trainingMode) {
            fireStatusChanged("Collecting training data from " + document.getName() + "...");
            collectTrainingData();
        } else {
            fireStatusChanged("Extracting key phrases from " + document.getName() + "...");
            extractPhrases();
        }
    }

    private void collectTrainingData() throws ExecutionException
    {
        // if phrase2IDFMap has a size of 0, then add the current requested phrase size as the first phrase size used till now.
        if(phrase2IDFMap.size() == 0) {
            dataCollectedForPhrasesOfAtLeastThisLength = minimumLengthOfKeyPhrase;
            dataCollectedForPhrasesUpToThisLength = maximumLengthOfKeyPhrase;
        } else if(dataCollectedForPhrasesOfAtLeastThisLength != minimumLengthOfKeyPhrase ||
                dataCollectedForPhrasesUpToThisLength != maximumLengthOfKeyPhrase) {
            throw new ExecutionException("Data has already been collected for phrases with lengths between " +
                    dataCollectedForPhrasesOfAtLeastThisLength + " and " + dataCollectedForPhrasesUpToThisLength +
                    " word annotations. Training cannot continue with " +
                    "different settings for these parameters" +
                    " unless the processing resource is re-initialised, " +
                    "and training begun again, or" +
                    " a new model is loaded.");
        }
        // These checks run after the length range may already have been recorded above. A failed
        // check still stops the document before any counting.
        if(minimumLengthOfKeyPhrase > maximumLengthOfKeyPhrase) {
            throw new ExecutionException("The minimum phrase length is set to a value higher than the maximum. This doesn't make sense.");
        } else
        if(minimumLengthOfKeyPhrase < 1) {
            throw new ExecutionException("The minimum phrase length is set to a value less than one. This isn't allowed as it doesn't make sense.");
        }

        AnnotationSet inputAS = document.getAnnotations(inputASName);

        // Sentences must be registered before counting, because updatePhraseCounts asks the
        // container whether a phrase's first and last tokens share a sentence.
        sentenceContainer.addParentRange(inputAS.get("Sentence"));
        AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
        // Drops tokens matched by the filter parameters from the token set before it is sorted, so
        // they never start, end or sit inside a counted phrase.
        applyFilteredTokenFeatures(inputASTokens);


        AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
        List sortedTokens = null;
        // With no section type set, the whole document counts as one unit of the collection.
        if(inputSectionAnnotation == null) {

            numberOfDocumentsInCollection++;
            if(inputASTokens != null)
            {
                sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(inputASTokens);
                updatePhraseCountsForAllPhraseLengths(sortedTokens);
            }
        } else
        if(inputSectionAnnotations != null)
        {
            Iterator inputSectionIterator = inputSectionAnnotations.iterator();
            // The do/while with a break on an exhausted iterator is a plain walk over every
            // section.
            do
            {
                if(!inputSectionIterator.hasNext())
                {
                    break;
                }
                numberOfDocumentsInCollection++;
                Annotation currentInputSegment = (Annotation)inputSectionIterator.next();
                if(inputASTokens != null)
                {
                    AnnotationSet tokensInCurrentSegment = inputASTokens.get(currentInputSegment.getStartNode().getOffset(), currentInputSegment.getEndNode().getOffset());
                    sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
                    updatePhraseCountsForAllPhraseLengths(sortedTokens);
                }
            } while(true);
        }
    }

    /**
     * Does nothing when the filter map is empty. Otherwise it removes, through the iterator, every
     * annotation in the given token set that isItTokenWithNoSense matches.
     */
    private void applyFilteredTokenFeatures(AnnotationSet inputAS) {
        if(filteringFeaturesMap == null ||
                filteringFeaturesMap.size()==0){
            return;
        }

        Iterator iter = inputAS.iterator();
        Annotation annotation = null;
        while(iter.hasNext()) {
            annotation = (Annotation) iter.next();
            if (isItTokenWithNoSense(annotation))
                    iter.remove();
        }
    }


    /**
     * Returns true as soon as one filtered feature on the token equals one of its listed values,
     * and features the token lacks are skipped. For example, kinds [category, category] with
     * values [DT, IN] build category to [DT, IN], so a token with category IN matches. Feature
     * values are cast to String.
     */
    private boolean isItTokenWithNoSense(Annotation annotation) {
        FeatureMap fmap = annotation.getFeatures();
        String feature = null;
        String anotFValue = null;
        Iterator iter = filteringFeaturesMap.keySet().iterator();
        while(iter.hasNext()) {
            feature = (String)iter.next();
            anotFValue = (String)fmap.get(feature);
            if (anotFValue == null) {
                continue;
            }
            Iterator iterList = ((List)filteringFeaturesMap.get(feature)).iterator();
            while(iterList.hasNext()) {
                if(iterList.next().equals(anotFValue)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts every length from the minimum to the maximum. A length longer than the token list is
     * skipped, so with 3 tokens and a maximum of 4 only lengths 1 to 3 are counted.
     */
    private void updatePhraseCountsForAllPhraseLengths(List sortedTokens)
    {
        for(int currentPhraseLength = minimumLengthOfKeyPhrase;currentPhraseLength <= maximumLengthOfKeyPhrase;currentPhraseLength++)
        {
            if(currentPhraseLength <= sortedTokens.size())
            {
                updatePhraseCounts(currentPhraseLength, sortedTokens);
            }
        }
    }

    /**
     * Returns null when no section type is set, which callers treat as whole-document mode.
     */
    private AnnotationSet getInputSections(AnnotationSet inputAS)
    {
        if(inputSectionAnnotation == null)
        {
            return null;
        } else
        {
            return  inputAS.get(inputSectionAnnotation);
        }
    }

    /**
     * Slides a window of the given length over the sorted tokens. The per-call seen set makes each
     * distinct phrase add at most one to its count for this document or section, so the map holds
     * document frequency, not term frequency. For tokens big cat sat big cat with length 2, big
     * cat is added once.
     */
    private void updatePhraseCounts(int currentPhraseLength, List sortedTokens)
    {
        Set phrasesAlreadySeenInThisDocument = new HashSet();
        for(int phraseStartIndex = 0;phraseStartIndex <= sortedTokens.size() - currentPhraseLength;phraseStartIndex++)
        {
            Annotation current = (Annotation)sortedTokens.get(phraseStartIndex);
            int lastPhraseIndex = phraseStartIndex + currentPhraseLength - 1;
            Annotation last = (Annotation)sortedTokens.get(lastPhraseIndex);
            boolean includeThisPhrase;
            // For one-token windows, this passes a word whose length feature is at least 3 or that
            // is prohibited, and the next test then drops prohibited words. The net rule is that a
            // single word needs a length of at least 3 and must not be in the list. Windows of two
            // or more tokens always pass this step. The token must carry a length feature that
            // parses as an int.
            includeThisPhrase = phraseStartIndex != lastPhraseIndex ||
                                setContainsWord(wordsProhibitedOfPhraseSet, current) ||
                                // Discard single words less than 3 chars long.
                                Integer.parseInt(current.getFeatures().get("length").toString()) >= 3;
            includeThisPhrase = includeThisPhrase &&
                                // Multi-word phrases must stay within one sentence.
                                (phraseStartIndex == lastPhraseIndex || sentenceContainer.areFromTheSameParent(current, last)) &&
                                // Phrases may not start or end with a prohibited word.
                                !setContainsWord(wordsProhibitedOfPhraseSet, current) &&
                                !setContainsWord(wordsProhibitedOfPhraseSet, last);
            if(includeThisPhrase)
            {
                String currentPhrase = getPhrase(phraseStartIndex, lastPhraseIndex, sortedTokens);
                // add returns false for a phrase already counted in this document or section,
                // which blocks a second increment.
                if(phrasesAlreadySeenInThisDocument.add(currentPhrase))
                {
                    increaseDocumentFrequencyCount(currentPhrase);
                }
            }
        }

    }

    /**
     * Joins the inputWordFeature values of the tokens from startIndex to endIndex, both inclusive,
     * with single spaces and lowercases the result. For example, roots New and York give new york.
     * Callers pass endIndex >= startIndex, so setLength cuts exactly the one trailing space.
     */
    private String getPhrase(int startIndex, int endIndex, List sortedTokens)
    {
        StringBuffer phrase = new StringBuffer();
        for(int currentTokenIndex = startIndex;currentTokenIndex <= endIndex;currentTokenIndex++)
        {
            phrase.append(((Annotation)sortedTokens.get(currentTokenIndex)).getFeatures().get(inputWordFeature));
            phrase.append(" ");
        }

        phrase.setLength(phrase.length() - 1);
        return phrase.toString().toLowerCase();
    }

    /**
     * A new phrase starts at 1. Only a new phrase that pushes the size past
     * maximumNumberOfPhrasesToStoreWhileTraining triggers a trim, and the trim goes down to the
     * smaller maximumNumberOfPhrasesInModel. With the defaults, the 150,001st phrase shrinks the
     * map to 50,000 or fewer. A trimmed phrase that is seen again restarts at 1.
     */
    private void increaseDocumentFrequencyCount(String phrase)
    {
        Integer idfInteger = phrase2IDFMap.get(phrase);
        if(idfInteger == null)
        {
            phrase2IDFMap.put(phrase, new Integer(1));
            if(phrase2IDFMap.size() > maximumNumberOfPhrasesToStoreWhileTraining)
            {
                trimPhrase2IDFMap();
            }
        } else
        {
            phrase2IDFMap.put(phrase, new Integer(idfInteger.intValue() + 1));
        }
    }

    /**
     * Trims only when the map is over the final model size. save and extractPhrases both call it.
     */
    private void trimMapIfGreaterThanFinalModelSize()
    {
        if(phrase2IDFMap.size() > maximumNumberOfPhrasesInModel)
        {
            trimPhrase2IDFMap();
        }
    }

    /**
     * Removes whole frequency bands, lowest count first, until the size is at most
     * maximumNumberOfPhrasesInModel, so it can remove more than needed. With a limit of 5 and
     * counts a:1 b:1 c:2 d:2 e:3 f:4 g:5, band 1 goes and 5 remain. If only a had count 1, band 1
     * leaves 6, and band 2 then leaves 4. Removing through the key-set iterator removes the
     * entries from the map.
     */
    private synchronized void trimPhrase2IDFMap()
    {
        Logger logger = null;
        if(loggerName != null)
        {
            logger = Logger.getLogger(loggerName);
            logger.log(Level.INFO, "Trimming map from size: " + phrase2IDFMap.size() + " (" + numberOfDocumentsInCollection + " seen so far)");
        } else
        {
            System.out.println("Trimming map from size: " + phrase2IDFMap.size() + " (" + numberOfDocumentsInCollection + " seen so far)");
        }
        int phrases = phrase2IDFMap.size();
        for(int trimPhrasesOfThisFrequency = 1;phrases > maximumNumberOfPhrasesInModel;trimPhrasesOfThisFrequency++)
        {
            if(loggerName != null)
            {
                logger.log(Level.WARNING, "Trimming phrases of  with frequency: " + trimPhrasesOfThisFrequency);
            } else
            {
                System.out.println("Trimming phrases of frequency: " + trimPhrasesOfThisFrequency);
            }
            Set allPhrases = phrase2IDFMap.keySet();
            Iterator phraseIterator = allPhrases.iterator();
            do
            {
                if(!phraseIterator.hasNext())
                {
                    break;
                }
                String currentPhrase = (String)phraseIterator.next();
                if(phrase2IDFMap.get(currentPhrase).intValue() == trimPhrasesOfThisFrequency)
                {
                    phraseIterator.remove();
                    phrases--;
                }
            } while(true);
        }

        // The final size is always printed to standard output, even when a logger name is set.
        System.out.println("New size of map is: " + phrase2IDFMap.size());
    }

    /**
     * Refuses lengths outside the trained range, trims the map to its final size and then scores
     * each document, or each section, on its own. For example, a model trained for lengths 1 to 3
     * rejects a maximum of 4. An empty input set name is changed to null here so the default set
     * is read.
     */
    private void extractPhrases() throws ExecutionException
    {
        if(minimumLengthOfKeyPhrase < dataCollectedForPhrasesOfAtLeastThisLength || maximumLengthOfKeyPhrase > dataCollectedForPhrasesUpToThisLength)
        {
            throw new ExecutionException("The data stored in the PR was not collected for phrases shorter than " + dataCollectedForPhrasesOfAtLeastThisLength + " tokens, or longer than " + dataCollectedForPhrasesUpToThisLength + " tokens. " + "Adjust the settings, or retrain the PR before " + "trying again.");
        }
        trimMapIfGreaterThanFinalModelSize();
        if(inputASName != null && inputASName.length() == 0) inputASName = null;
        AnnotationSet inputAS = document.getAnnotations(inputASName);
        // Sentence ranges and token filtering are prepared the same way as in training, so
        // candidates follow the same rules as counted phrases.
        sentenceContainer.addParentRange(inputAS.get("Sentence"));
        AnnotationSet inputASTokens = inputAS.get(wordAnnotation);
        applyFilteredTokenFeatures(inputASTokens);
        AnnotationSet inputSectionAnnotations = getInputSections(inputAS);
        List sortedTokens = null;
        if(inputSectionAnnotation == null)
        {
            if(inputASTokens != null)
            {
                sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(inputASTokens);
                extractAndAddKeyPhrases(sortedTokens, null, inputAS);
            }
        } else
        if(inputSectionAnnotations != null)
        {
            Annotation currentInputSegment;
            AnnotationSet tokensInCurrentSegment;
            // Each section is scored and annotated separately, and token indices refer to that
            // section's own sorted list.
            for(Iterator inputSectionIterator = inputSectionAnnotations.iterator();inputSectionIterator.hasNext();)
            {
                currentInputSegment = (Annotation)inputSectionIterator.next();
                if(inputASTokens != null)
                {
                    tokensInCurrentSegment = inputASTokens.get(currentInputSegment.getStartNode().getOffset(), currentInputSegment.getEndNode().getOffset());
                    sortedTokens = AnnotationHelper.sortAnnotationsByStartOffset(tokensInCurrentSegment);
                    extractAndAddKeyPhrases(sortedTokens, currentInputSegment, inputAS);
                }
            }

        }
    }

    /**
     * Gathers the candidates of every allowed length into one list, sorts it in the order
     * CandidatePhrase defines and annotates the leading entries. The phrase total used as the TF
     * denominator is computed once from the token count.
     */
    private void extractAndAddKeyPhrases(List sortedTokens, Annotation inputSegment, AnnotationSet inputAnnotationSet) throws ExecutionException
    {
        List candidatePhrases = new ArrayList();
        int numberOfPhrasesInCurrentDocument = calculateNumberOfPhrasesInCurrentDocument(sortedTokens.size());
        for(int currentPhraseLength = minimumLengthOfKeyPhrase;currentPhraseLength <= maximumLengthOfKeyPhrase;currentPhraseLength++)
        {
            if(currentPhraseLength <= sortedTokens.size())
            {
                addCandidatePhrases(candidatePhrases, currentPhraseLength, sortedTokens, numberOfPhrasesInCurrentDocument);
            }
        }

        Collections.sort(candidatePhrases);
        int numberOfPhrasesToAdd = maximumNumberOfKeyPhrasesToExtract;
        // A limit of 0 means no limit. With 12 candidates, a limit of 5 keeps the first 5, while a
        // limit of 20 or of 0 keeps all 12.
        if(numberOfPhrasesToAdd == 0 || numberOfPhrasesToAdd > candidatePhrases.size())
        {
            numberOfPhrasesToAdd = candidatePhrases.size();
        }
        addKeyPhrases(sortedTokens, candidatePhrases.subList(0, numberOfPhrasesToAdd), inputSegment, inputAnnotationSet);
    }

    /**
     * Adds one output annotation per occurrence of each selected phrase. When marking is on, it
     * also writes the most frequent surface form as feature KeyPhraseN. N is the phrase's rank in
     * this call, starting at 1, so numbering restarts for each section.
     */
    private void addKeyPhrases(List sortedTokens, List phrasesToAdd, Annotation inputSegment, AnnotationSet inputAnnotationSet)
        throws ExecutionException
    {
        int numberOfKeyPhrase = 1;
        AnnotationSet outputAnnotationSet = document.getAnnotations(outputASName);

        CandidatePhrase currentPhrase;
        List startIndices;
        List endIndices;
        for(Iterator phraseIterator = phrasesToAdd.iterator(); phraseIterator.hasNext();)
        {
            currentPhrase = (CandidatePhrase)phraseIterator.next();
            startIndices = currentPhrase.startIndices();
            endIndices = currentPhrase.endIndices();
            Map phraseSurfaceForm2FrequencyMap = new HashMap();
            for(int occurenceIndex = 0; occurenceIndex < startIndices.size(); occurenceIndex++)
            {
                int startIndex = ((Integer)startIndices.get(occurenceIndex)).intValue();
                int endIndex = ((Integer)endIndices.get(occurenceIndex)).intValue();
                addKeyPhraseAnnotation(sortedTokens, startIndex, endIndex, currentPhrase.tfidfScore(), currentPhrase.numberOfOccurences(), inputAnnotationSet, outputAnnotationSet);
                if(markKeyPhrasesOnSegment )
                    updateFrequencyOfSurfaceForm(phraseSurfaceForm2FrequencyMap, sortedTokens,
                            ((Integer)startIndices.get(occurenceIndex)).intValue(), ((Integer)endIndices.get(occurenceIndex)).intValue());
            }

            if(markKeyPhrasesOnSegment)
            {
                markPhraseOnAnnotation(inputSegment, numberOfKeyPhrase, mostFrequentForm(phraseSurfaceForm2FrequencyMap));
                numberOfKeyPhrase++;
            }
        }

    }

    /**
     * Writes the feature on the document when no section type is set, because inputSegment is null
     * in that mode. Otherwise it writes the feature on the section annotation. The map is set back
     * after the put.
     */
    private void markPhraseOnAnnotation(Annotation annotation, int numberOfPhrase, String phrase)
    {
        FeatureMap features;
        if(inputSectionAnnotation == null)
        {
            features = document.getFeatures();
        } else
        {
            features = annotation.getFeatures();
        }
        features.put("KeyPhrase" + numberOfPhrase, phrase);
        if(inputSectionAnnotation == null)
        {
            document.setFeatures(features);
        } else
        {
            annotation.setFeatures(features);
        }
    }

    /**
     * Picks the surface form with the highest count. The strict greater-than keeps the first form
     * reached on a tie, and HashMap iteration order decides which form that is. For example, New
     * York:3 and new york:1 give New York. An empty map throws.
     */
    private String mostFrequentForm(Map phraseSurfaceForm2FrequencyMap) throws ExecutionException
    {
        int highestFrequencyFoundSoFar = -1;
        String phraseWithHighestFrequencyFoundSoFar = "";
        String currentPhrase;
        int currentPhraseFrequency;
        for(Iterator phraseIterator = phraseSurfaceForm2FrequencyMap.keySet().iterator(); phraseIterator.hasNext();)
        {
            currentPhrase = (String)phraseIterator.next();
            currentPhraseFrequency = ((Integer)phraseSurfaceForm2FrequencyMap.get(currentPhrase)).intValue();
            if(currentPhraseFrequency <= highestFrequencyFoundSoFar)
            {
                continue;
            }
            phraseWithHighestFrequencyFoundSoFar = currentPhrase;
            highestFrequencyFoundSoFar = currentPhraseFrequency;
        }

        if(highestFrequencyFoundSoFar == -1)
        {
            throw new ExecutionException("No occurences of a phrase found. This can only occur as the result of a bug.");
        } else
        {
            return phraseWithHighestFrequencyFoundSoFar;
        }
    }

    /**
     * Builds the phrase from outputWordFeature without lowercasing, so each case variant is
     * counted separately. These counts feed mostFrequentForm.
     */
    private void updateFrequencyOfSurfaceForm(Map phraseSurfaceForm2FrequencyMap, List sortedTokens, int startTokenIndex, int endTokenIndex)
    {
        StringBuffer surfacePhrase = new StringBuffer();
        for(int indexInTokens = startTokenIndex; indexInTokens <= endTokenIndex; indexInTokens++)
        {
            surfacePhrase.append(((Annotation)sortedTokens.get(indexInTokens)).getFeatures().get(outputWordFeature));
            surfacePhrase.append(" ");
        }

        surfacePhrase.setLength(surfacePhrase.length() - 1);
        Integer frequencySoFar = (Integer)phraseSurfaceForm2FrequencyMap.get(surfacePhrase.toString());
        if(frequencySoFar == null)
        {
            phraseSurfaceForm2FrequencyMap.put(surfacePhrase.toString(), new Integer(1));
        } else
        {
            phraseSurfaceForm2FrequencyMap.put(surfacePhrase.toString(), new Integer(frequencySoFar.intValue() + 1));
        }
    }

    /**
     * The annotation spans from the start of the first token to the end of the last one. Score and
     * count are stored as strings, and transferred features are copied from the first token only.
     * The string feature is joined from each token's string feature whatever outputWordFeature is,
     * and it is put last, so it overwrites a transferred string feature.
     */
    private void addKeyPhraseAnnotation(List sortedTokens, int startIndex, int endIndex, double tfidfScore, int numberOfOccurences, AnnotationSet inputAnnotationSet, AnnotationSet outputAnnotationSet)
    {
        Annotation startAnnotation = (Annotation)sortedTokens.get(startIndex);
        Annotation endAnnotation = (Annotation)sortedTokens.get(endIndex);
        FeatureMap annotationFeatures = new SimpleFeatureMapImpl();
        annotationFeatures.put("TFIDFScore", Double.toString(tfidfScore));
        annotationFeatures.put("NumberOfOccurences", Integer.toString(numberOfOccurences));

        if (featuresToTransferList != null) {
            Object prop = null;

            for (int i = 0;i < featuresToTransferList.size(); i++) {
                prop = featuresToTransferList.get(i);
                annotationFeatures.put(prop, startAnnotation.getFeatures().get(prop));
            }
        }
        Annotation annot = null;
        StringBuffer buf = new StringBuffer();
        for(int i = startIndex; i <= endIndex; i++) {
            annot = (Annotation)sortedTokens.get(i);
            buf.append(annot.getFeatures().get("string"));
            buf.append(" ");
        }
        buf.setLength(buf.length() - 1);
        annotationFeatures.put("string", buf.toString());
        outputAnnotationSet.add(startAnnotation.getStartNode(), endAnnotation.getEndNode(), keyPhraseAnnotation, annotationFeatures);
    }

    /**
     * Sums the whole-number count of non-overlapping phrases of each length. For example, 10
     * tokens with lengths 1 to 4 give 10+5+3+2 = 20. Lengths longer than the document add 0.
     */
    private int calculateNumberOfPhrasesInCurrentDocument(int lengthOfDocument)
    {
        int numberOfPhrases = 0;
        for(int lengthOfPhrase = minimumLengthOfKeyPhrase; lengthOfPhrase <= maximumLengthOfKeyPhrase; lengthOfPhrase++)
        {
            numberOfPhrases += lengthOfDocument / lengthOfPhrase;
        }

        return numberOfPhrases;
    }

    /**
     * Applies the same single-word, sentence and prohibited-word rules as training, then groups
     * the occurrences of each lowercased phrase into one CandidatePhrase. The filter after the
     * loop keeps only records that reach both the occurrence minimum and the score minimum. With
     * the default minimum of 2, a phrase seen once is dropped.
     */
    private void addCandidatePhrases(List candidatePhrases, int currentPhraseLength, List sortedTokens, int numberOfPhrasesInCurrentDocument)
    {
        Map phrase2RecordOfPhraseOccurencesMap = new HashMap();
        for(int phraseStartIndex = 0;phraseStartIndex <= sortedTokens.size() - currentPhraseLength; phraseStartIndex++)
        {
            Annotation currentWord = (Annotation)sortedTokens.get(phraseStartIndex);
            boolean shouldGetMoreInformationForThisPhrase;
            shouldGetMoreInformationForThisPhrase =  currentPhraseLength != 1 ||
                                                     setContainsWord(wordsProhibitedOfPhraseSet, currentWord) ||
                                                     // Discard single words less than 3 chars long.
                                                     Integer.parseInt(currentWord.getFeatures().get("length").toString()) >= 3;
            if(shouldGetMoreInformationForThisPhrase) {
                int lastWordIndex = phraseStartIndex + currentPhraseLength - 1;
                Annotation lastWord = (Annotation)sortedTokens.get(lastWordIndex);
                shouldGetMoreInformationForThisPhrase = // Multi-word phrases must stay within one sentence.
                                                        (phraseStartIndex == lastWordIndex || sentenceContainer.areFromTheSameParent(currentWord, lastWord)) &&
                                                        // Phrases may not start or end with a prohibited word.
                                                        !setContainsWord(wordsProhibitedOfPhraseSet, currentWord) &&
                                                        !setContainsWord(wordsProhibitedOfPhraseSet, lastWord);
                if(shouldGetMoreInformationForThisPhrase)
                {
                    String currentPhrase = getPhrase(phraseStartIndex, (phraseStartIndex + currentPhraseLength) - 1, sortedTokens);
                    currentPhrase = currentPhrase.trim();
                    currentPhrase = currentPhrase.toLowerCase();
                    recordNewOccurence(phrase2RecordOfPhraseOccurencesMap, currentPhrase, phraseStartIndex, lastWordIndex, numberOfPhrasesInCurrentDocument);
                }
            }
        }
        Iterator allPhraseIterator = phrase2RecordOfPhraseOccurencesMap.keySet().iterator();
        String key = null;
        List words = new Vector();
        while(allPhraseIterator.hasNext()) {
            key = (String)allPhraseIterator.next();
            CandidatePhrase currentPhrase = (CandidatePhrase)phrase2RecordOfPhraseOccurencesMap.get(key);
            if(!words.contains(key))
            {
                boolean shouldAddPhrase = currentPhrase.numberOfOccurences() >= minimumNumberOfOccurencesForEachKeyPhrase && currentPhrase.tfidfScore() >= minimumTFIDFValueOfKeyPhrases;
                if(shouldAddPhrase)
                {
                    candidatePhrases.add(currentPhrase);
                    words.add(key);
                }
            }
        }
    }

    /**
     * Pairs tokenKindFilter[i] with tokenValueFilter[i], and a repeated kind gathers all its
     * values in one list. A null or empty list on either side leaves the map empty, which turns
     * filtering off. Lists of different sizes throw IllegalArgumentException out of execute.
     */
    private void initFilteringMap() {
        filteringFeaturesMap = new HashMap();
        if (tokenKindFilter == null || tokenKindFilter.isEmpty()) return;
        if (tokenValueFilter == null || tokenValueFilter.isEmpty()) return;
        int size = tokenKindFilter.size();
        if (tokenValueFilter.size() != size)
            throw new IllegalArgumentException("The number of filtered token features and their values " +
                    "are not equal");
        String kind = null;
        String value = null;
        List values = null;
        for(int i = 0; i < size; i++) {
            kind = (String) tokenKindFilter.get(i);
            value = (String) tokenValueFilter.get(i);
            values = (List)filteringFeaturesMap.get(kind);
            if (values == null) {
                values = new ArrayList();
                values.add(value);
                filteringFeaturesMap.put(kind, values);
            } else values.add(value);
        }
    }


    /**
     * Looks up the token's outputWordFeature, lowercased, because the word set is stored
     * lowercased. A token without that feature counts as not prohibited.
     */
    private boolean setContainsWord(Set prohibitedWordsSet, Annotation token)
    {

        String featureValue = (String)token.getFeatures().get(outputWordFeature);
        if(featureValue == null)
        {
            return false;
        } else
        {
            return prohibitedWordsSet.contains(featureValue.toLowerCase());
        }
    }

    /**
     * The first occurrence creates the record, passing this extractor and the document's phrase
     * total. Later occurrences only add their start and end indices to it.
     */
    private void recordNewOccurence(Map phrase2RecordOfPhraseOccurencesMap, String currentPhrase, int phraseStartIndex, int phraseEndIndex, int numberOfPhrasesInCurrentDocument)
    {
        CandidatePhrase recordOfPhraseSoFar = (CandidatePhrase)phrase2RecordOfPhraseOccurencesMap.get(currentPhrase);
        if(recordOfPhraseSoFar == null)
        {
            phrase2RecordOfPhraseOccurencesMap.put(currentPhrase, new CandidatePhrase(this, currentPhrase, phraseStartIndex, phraseEndIndex, numberOfPhrasesInCurrentDocument));
        } else
        {
            recordOfPhraseSoFar.addNewOccurence(phraseStartIndex, phraseEndIndex);
        }
    }

    /**
     * df is 0 for a phrase missing from the model, so an unseen phrase gets log(N). For example,
     * N=100, df=9, tf=3 and a total of 20 give ln(10)*3/20, about 0.345. When N is below df+1, the
     * log is negative and the default minimum of 0.0 rejects the phrase.
     */
    double tfidfScore(String phrase, double frequencyInCurrentDocument, double numberOfPhrasesInCurrentDocument)
    {
        double documentFrequency;
        Integer documentFrequencyInteger = phrase2IDFMap.get(phrase);
        documentFrequency = documentFrequencyInteger != null ? documentFrequencyInteger.intValue() : 0.0D;
        // log(N / (df + 1)) * tf / number of phrases in the current document.
        return (Math.log(numberOfDocumentsInCollection / (documentFrequency + 1.0D)) * frequencyInCurrentDocument) / numberOfPhrasesInCurrentDocument;
    }

    // Reads the prohibited words list into the given set.
    private void populateStopWordsSet(URL wordListURL, Set wordSet) throws ResourceInstantiationException
    {
        // An IOException is printed and then rethrown as ResourceInstantiationException, which
        // makes init fail.
        try
        {
            URLConnection wordListConnection = wordListURL.openConnection();
            readInWords(wordListConnection, wordSet);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            throw new ResourceInstantiationException("Unable to open the URL: " + wordListURL);
        }
    }

    private void readInWords(URLConnection wordListConnection, Set wordSet)
        throws IOException
    {
        // Reads the list as UTF-8 and stores each whole line lowercased. Lines are not trimmed, so
        // surrounding spaces stay part of the word.
        BufferedReader theBufferedReader = new BufferedReader(new InputStreamReader(wordListConnection.getInputStream(), "UTF8"));
        String line = null;
        // The loop body is empty, and the update clause adds each line to the set.
        for(; (line = theBufferedReader.readLine()) != null; wordSet.add(line.toLowerCase()));
        theBufferedReader.close();
    }

    public String getInputASName()
    {
        return inputASName;
    }

    public void setInputASName(String inputASName)
    {
        // An empty name is stored as null so the document's default annotation set is used.
        if(inputASName == null || inputASName.equals(""))
        {
            this.inputASName = null;
        } else
        {
            this.inputASName = inputASName;
        }
    }

    public String getInputSectionAnnotation()
    {
        // Returns an empty string for null, so the value the setter turned into null reads back as
        // it was given.
        if(inputSectionAnnotation == null)
        {
            return "";
        } else
        {
            return inputSectionAnnotation;
        }
    }

    public void setInputSectionAnnotation(String inputSectionAnnotation)
    {
        // Null or empty turns section mode off, and the whole document is treated as one unit.
        if(inputSectionAnnotation == null || inputSectionAnnotation.equals(""))
        {
            this.inputSectionAnnotation = null;
        } else
        {
            this.inputSectionAnnotation = inputSectionAnnotation;
        }
    }

    public String getInputWordFeature()
    {
        return inputWordFeature;
    }

    public void setInputWordFeature(String inputWordFeature)
    {
        this.inputWordFeature = inputWordFeature;
    }

    public String getKeyPhraseAnnotation()
    {
        return keyPhraseAnnotation;
    }

    public void setKeyPhraseAnnotation(String keyPhraseAnnotation)
    {
        this.keyPhraseAnnotation = keyPhraseAnnotation;
    }

    public Boolean getMarkKeyPhrasesOnSegment()
    {
        return new Boolean(markKeyPhrasesOnSegment);
    }

    public void setMarkKeyPhrasesOnSegment(Boolean markKeyPhrasesOnSegment)
    {
        this.markKeyPhrasesOnSegment = markKeyPhrasesOnSegment.booleanValue();
    }

    public Integer getMaximumLengthOfKeyPhrase()
    {
        return new Integer(maximumLengthOfKeyPhrase);
    }

    public void setMaximumLengthOfKeyPhrase(Integer maximumLengthOfKeyPhrase)
    {
        this.maximumLengthOfKeyPhrase = maximumLengthOfKeyPhrase.intValue();
    }

    public Integer getMaximumNumberOfKeyPhrasesToExtract()
    {
        return new Integer(maximumNumberOfKeyPhrasesToExtract);
    }

    public void setMaximumNumberOfKeyPhrasesToExtract(Integer maximumNumberOfKeyPhrasesToExtract)
    {
        this.maximumNumberOfKeyPhrasesToExtract = maximumNumberOfKeyPhrasesToExtract.intValue();
    }

    public Integer getMinimumLengthOfKeyPhrase()
    {
        return new Integer(minimumLengthOfKeyPhrase);
    }

    public void setMinimumLengthOfKeyPhrase(Integer minimumLengthOfKeyPhrase)
    {
        this.minimumLengthOfKeyPhrase = minimumLengthOfKeyPhrase.intValue();
    }

    public Integer getMinimumNumberOfOccurencesForEachKeyPhrase()
    {
        return new Integer(minimumNumberOfOccurencesForEachKeyPhrase);
    }

    public void setMinimumNumberOfOccurencesForEachKeyPhrase(Integer minimumNumberOfOccurencesForEachKeyPhrase)
    {
        this.minimumNumberOfOccurencesForEachKeyPhrase = minimumNumberOfOccurencesForEachKeyPhrase.intValue();
    }

    public Double getMinimumTFIDFValueOfKeyPhrases()
    {
        return new Double(minimumTFIDFValueOfKeyPhrases);
    }

    public void setMinimumTFIDFValueOfKeyPhrases(Double minimumTFIDFValueOfKeyPhrases)
    {
        this.minimumTFIDFValueOfKeyPhrases = minimumTFIDFValueOfKeyPhrases.doubleValue();
    }

    public String getOutputASName()
    {
        return outputASName;
    }

    public void setOutputASName(String outputASName)
    {
        this.outputASName = outputASName;
    }

    public String getOutputWordFeature()
    {
        return outputWordFeature;
    }

    public void setOutputWordFeature(String outputWordFeature)
    {
        this.outputWordFeature = outputWordFeature;
    }

    public Boolean getTrainingMode()
    {
        return new Boolean(trainingMode);
    }

    public void setTrainingMode(Boolean trainingMode)
    {
        this.trainingMode = trainingMode.booleanValue();
    }

    public List getFeaturesToTransfer() {
        return featuresToTransferList;
    }

    public void setFeaturesToTransfer(List featuresList)
    {
        featuresToTransferList = featuresList;
    }

    public String getWordAnnotation()
    {
        return wordAnnotation;
    }

    public void setWordAnnotation(String wordAnnotation)
    {
        this.wordAnnotation = wordAnnotation;
    }

    public URL getWordsProhibitedAtStartOfPhrase()
    {
        return wordsProhibitedAtStartOfPhrase;
    }

    public void setWordsProhibitedAtStartOfPhrase(URL wordsProhibitedAtStartOfPhrase)
    {
        this.wordsProhibitedAtStartOfPhrase = wordsProhibitedAtStartOfPhrase;
    }

    public Integer getMaximumNumberOfPhrasesInModel()
    {
        return new Integer(maximumNumberOfPhrasesInModel);
    }

    public void setMaximumNumberOfPhrasesInModel(Integer maximumNumberOfPhrasesInModel)
    {
        this.maximumNumberOfPhrasesInModel = maximumNumberOfPhrasesInModel.intValue();
    }

    public Integer getMaximumNumberOfPhrasesToStoreWhileTraining()
    {
        return new Integer(maximumNumberOfPhrasesToStoreWhileTraining);
    }

    public void setMaximumNumberOfPhrasesToStoreWhileTraining(Integer maximumNumberOfPhrasesToStoreWhileTraining)
    {
        this.maximumNumberOfPhrasesToStoreWhileTraining = maximumNumberOfPhrasesToStoreWhileTraining.intValue();
    }

    public void setLoggerName(String logger)
    {
        loggerName = logger;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set getProhibitedSetOfWords()
    {
        return wordsProhibitedOfPhraseSet;
    }

    /**
     * Name of the set that holds input tokens and Sentence annotations. An empty name is read as
     * the default set during extraction.
     */
    private String inputASName = "";
    private String outputASName = null;
    private String wordAnnotation = "Token";
    /**
     * Token feature whose lowercased values form the phrase keys for counting and lookup.
     */
    private String inputWordFeature = "root";
    /**
     * Token feature used for the prohibited-word test and for surface forms.
     */
    private String outputWordFeature = "string";
    /**
     * Section annotation type. Each section is scored on its own and counts as one training unit.
     */
    private String inputSectionAnnotation = "TopicalSegment";
    private String keyPhraseAnnotation = "KeyPhrase";
    private boolean markKeyPhrasesOnSegment = true;
    private int minimumLengthOfKeyPhrase = 1;
    private int maximumLengthOfKeyPhrase = 4;
    private Map filteringFeaturesMap;
    private URL urlOfModel;
    /**
     * Zero means every candidate that passes the filters is annotated.
     */
    private int maximumNumberOfKeyPhrasesToExtract = 0;
    private double minimumTFIDFValueOfKeyPhrases = 0.0D;
    /**
     * A candidate must occur at least this many times in its document or section.
     */
    private int minimumNumberOfOccurencesForEachKeyPhrase = 2;
    private URL wordsProhibitedAtStartOfPhrase;
    private boolean trainingMode = true;
    /**
     * Size the map is trimmed down to before saving and before extraction.
     */
    private int maximumNumberOfPhrasesInModel = 50000;
    /**
     * Size that triggers a trim while training. Above maximumNumberOfPhrasesInModel, it leaves
     * room before counts are dropped.
     */
    private int maximumNumberOfPhrasesToStoreWhileTraining = 150000;
    private List featuresToTransferList = new ArrayList();

    /**
     * Parallel lists of feature names and values. A token matching any pair is removed before
     * counting or extraction.
     */
    private ArrayList tokenKindFilter = new ArrayList();
    private ArrayList tokenValueFilter = new ArrayList();

    public ArrayList getTokenKindFilter() {
        return tokenKindFilter;
                     }

    public void setTokenKindFilter(ArrayList tokenKindFilter) {
    this.tokenKindFilter = tokenKindFilter;
    }

    public ArrayList getTokenValueFilter() {
        return tokenValueFilter;
    }

    public void setTokenValueFilter(ArrayList tokenValueFilter) {
        this.tokenValueFilter = tokenValueFilter;
    }

    public URL getUrlOfModel() {
        return urlOfModel;
    }

    public void setUrlOfModel(URL urlOfModel) {
        this.urlOfModel = urlOfModel;
    }

    /**
     * Releases the model, the word set, the filters and the actions. Every parameter is nulled or
     * zeroed, not restored to its declared default, so the parameters must be set again and init
     * run before the next execute. getActions returns null afterwards.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (actionsList != null) actionsList.clear();
        actionsList = null;
        numberOfDocumentsInCollection = 0;
        if (phrase2IDFMap != null) phrase2IDFMap.clear();
        phrase2IDFMap = null;
        dataCollectedForPhrasesUpToThisLength = 0;
        dataCollectedForPhrasesOfAtLeastThisLength = 0;
        if (wordsProhibitedOfPhraseSet != null) wordsProhibitedOfPhraseSet.clear();
        wordsProhibitedOfPhraseSet = null;
        inputASName = null;
        outputASName = null;
        wordAnnotation = null;
        inputWordFeature = null;
        outputWordFeature = null;
        inputSectionAnnotation = null;
        keyPhraseAnnotation = null;
        markKeyPhrasesOnSegment = false;
        minimumLengthOfKeyPhrase = 0;
        maximumLengthOfKeyPhrase = 0;
        if (filteringFeaturesMap != null) filteringFeaturesMap.clear();
        filteringFeaturesMap = null;
        urlOfModel = null;
        maximumNumberOfKeyPhrasesToExtract = 0;
        minimumTFIDFValueOfKeyPhrases = 0.0D;
        minimumNumberOfOccurencesForEachKeyPhrase = 0;
        wordsProhibitedAtStartOfPhrase = null;
        trainingMode = false;
        maximumNumberOfPhrasesInModel = 0;
        maximumNumberOfPhrasesToStoreWhileTraining = 0;
        if (featuresToTransferList != null) featuresToTransferList.clear();
        featuresToTransferList = null;
        if (tokenKindFilter != null) tokenKindFilter.clear();
        tokenKindFilter = null;
        if (tokenValueFilter != null) tokenValueFilter.clear();
        tokenValueFilter = null;
    }
}
