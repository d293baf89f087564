/*
 * Serializable type with no fields of its own.
 */
package com.dortanex.approval.engine.evaluation.liason;

import java.io.Serializable;

public class EvaluationWithdrawn implements Serializable {
  private static final long serialVersionUID = -3743872770807295890L;
}
