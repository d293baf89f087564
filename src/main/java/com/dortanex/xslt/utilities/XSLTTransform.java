package com.dortanex.xslt.utilities;

import java.net.URL;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public final class XSLTTransform {

	private XSLTTransform() {
	}

	/**
	 * Transforms the source with the stylesheet found by the loader at xslClasspathResource, each
	 * entry of params given to the stylesheet as a parameter. Saxon does the work, as it does for
	 * the e-mail and SMS proxies.
	 */
	public static void transform(Source source, Result result, String xslClasspathResource, ClassLoader loader, Map<String, Object> params) throws TransformerException {
		URL xsl = loader.getResource(xslClasspathResource);
		if (xsl == null) {
			throw new TransformerException("No stylesheet at " + xslClasspathResource);
		}
		Transformer transformer = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", XSLTTransform.class.getClassLoader())
				.newTransformer(new StreamSource(xsl.toExternalForm()));
		for (Map.Entry<String, Object> param : params.entrySet()) {
			transformer.setParameter(param.getKey(), param.getValue());
		}
		transformer.transform(source, result);
	}
}
