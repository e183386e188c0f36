package mata.lingpipe.classifier;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.aliasi.classify.BaseClassifier;
import com.aliasi.util.AbstractExternalizable;

/**
 * Labels a text with the best category of a compiled LingPipe classifier: args are the text and
 * the model file. Each model file is read once and kept for later texts.
 */
public class PolarityBasic {

	private static final Map<String, BaseClassifier<CharSequence>> CLASSIFIERS = new HashMap<String, BaseClassifier<CharSequence>>();

	private String text;
	private String modelFile;

	public PolarityBasic(String[] args) {
		text = args[0];
		modelFile = args[1];
	}

	@SuppressWarnings("unchecked")
	public String evaluateSentence() throws Exception {
		BaseClassifier<CharSequence> classifier = CLASSIFIERS.get(modelFile);
		if (classifier == null) {
			classifier = (BaseClassifier<CharSequence>) AbstractExternalizable.readObject(new File(modelFile));
			CLASSIFIERS.put(modelFile, classifier);
		}
		return classifier.classify(text).bestCategory();
	}
}
