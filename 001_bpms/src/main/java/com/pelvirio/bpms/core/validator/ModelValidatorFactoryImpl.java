/*
 * Creates validators by asking the Spring context, which is handed in through
 * ApplicationContextAware, for the bean named modelValidator.
 */
package com.pelvirio.bpms.core.validator;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ModelValidatorFactoryImpl implements ModelValidatorFactory,
    ApplicationContextAware {

  ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public ModelValidator create() {
    // The lookup happens on every call; the cast fails if that bean does not implement
    // ModelValidator.
    ModelValidator modelValidator = (ModelValidator) applicationContext
        .getBean("modelValidator");
    return modelValidator;
  }

}
