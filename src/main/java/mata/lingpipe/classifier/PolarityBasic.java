package mata.lingpipe.classifier;

import java.io.File;

import com.aliasi.classify.BaseClassifier;
import com.aliasi.util.AbstractExternalizable;

/**
 * Labels a text with the best category of a compiled LingPipe classifier: args are the text and
 * the model file.
 */
public class PolarityBasic {

	private String text;
	private String modelFile;

	public PolarityBasic(String[] args) {
		text = args[0];
		modelFile = args[1];
	}

	@SuppressWarnings("unchecked")
	public String evaluateSentence() throws Exception {
		BaseClassifier<CharSequence> classifier = (BaseClassifier<CharSequence>) AbstractExternalizable.readObject(new File(modelFile));
		return classifier.classify(text).bestCategory();
	}
}
