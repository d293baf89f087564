package com.dortanex.infrastructure.jini.space.soa;

/**
 * How a service request ended.
 */
public enum ResponseClassifier {
	Success, Refused, Failed
}
