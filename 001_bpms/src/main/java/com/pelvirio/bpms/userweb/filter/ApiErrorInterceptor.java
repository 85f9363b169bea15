package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.pelvirio.bpms.api.ErrorContainer;
import com.pelvirio.bpms.api.ErrorEntry;
import com.pelvirio.bpms.core.exception.CodedCompositeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API 関連の shortCircuit のために生成される Exception を検知して ErrorContainer を生成する。
 * 後の struts2 の stack からアクセスできるように push する。
 */
public class ApiErrorInterceptor extends AbstractInterceptor {
  private static Logger log = LoggerFactory.getLogger(ApiErrorInterceptor.class);

  @Override
  public String intercept(ActionInvocation invocation) throws Exception {
    try {
      /*
       * 各 API 処理を invoke。途中で QbpmException を含む Exception (これを想定)が
       * 発生することが想定されるが、これはまだ user 向けの適切なレスポンスの形態をもっていないため、
       * 要件に合ったフォームに形成して struts2 の stack に push する。
       */
      return invocation.invoke();
    } catch (Exception e) {
      // The exception is rethrown after the container is pushed, so outer handlers still see it
      // and can read "errorContainer" from the stack.
      invocation.getStack().set("errorContainer", convert(e));
      throw e;
    }
  }

  /**
   * User view に適した形で、エラー内容を再構成する。
   * 
   * @param e
   * @return ErrorContainer
   */
  private ErrorContainer convert(Exception e) {

    // Only the exception itself and its direct cause are checked. A CodedCompositeException nested
    // deeper is reported as code "00000", UnknownError.
    if (e instanceof CodedCompositeException) {

      return convert((CodedCompositeException) e);

    } else if (e.getCause() != null && e.getCause() instanceof CodedCompositeException) {

      return convert((CodedCompositeException) e.getCause());

    } else {

      // CodedCompositeException を含んでいない場合は不明なエラーとして扱う

      ErrorEntry er = new ErrorEntry("00000", "UnknownError", null);
      return new ErrorContainer(er);

    }
  }

  /**
   * user view appropriate 化
   * 
   * @param qe QbpmException
   * @return ErrorContainer
   */
  private ErrorContainer convert(CodedCompositeException qe) {
    // A composite exception passes all of its entries. Otherwise a single entry is built from its
    // code, type and input.
    if (qe.isComposite()) {

      return new ErrorContainer(qe.getErrors());

    } else {

      ErrorEntry er = new ErrorEntry(qe.getErrorCode(), qe.getType(), qe.getInput());

      return new ErrorContainer(er);
    }
  }
}
