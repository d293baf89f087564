/*
 * Declares the JAX-RS interface through which an evaluator views and answers one evaluation
 * request as HTML, plus the static files the page loads; every path sits under
 * "resources/evaluation".
 */
package com.dortanex.approval.engine.evaluation.evaluator.web;

import com.dortanex.approval.engine.Evaluation;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("resources")
public interface ApprovalEvaluation {
  @GET
  @Path("evaluation/{evaluationRequestId}")
  @Produces(MediaType.TEXT_HTML)
  String getEvaluationView(@PathParam("evaluationRequestId") String evaluationRequestId) throws RemoteException;

  /**
   * Shares its path with the GET above and is told apart only by HTTP method; JAX-RS must be able
   * to build an Evaluation from the "evaluation" form string, for example through a static
   * valueOf(String).
   */
  @POST
  @Path("evaluation/{evaluationRequestId}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.TEXT_HTML)
  String submitEvaluation(@PathParam("evaluationRequestId") String evaluationRequestId, @FormParam("evaluation") Evaluation evaluation, @FormParam("messageToRequestor") String messageToRequestor
    , @FormParam("constraints") String constraints) throws RemoteException;

  /**
   * A template parameter matches a single path segment by default, so names containing "/" never
   * reach this method, nor the PNG and JavaScript methods.
   */
  @GET
  @Path("evaluation/css/{cssPath}")
  @Produces("text/css")
  byte[] getCss(@PathParam("cssPath") String cssPath) throws IOException;

  @GET
  @Path("evaluation/png/{pngPath}")
  @Produces("image/png")
  byte[] getPng(@PathParam("pngPath") String pngPath) throws IOException;

  @GET
  @Path("evaluation/js/{jsPath}")
  @Produces("application/javascript")
  byte[] getJs(@PathParam("jsPath") String jsPath) throws IOException;
}
