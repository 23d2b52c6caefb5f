/*
 * Checks model objects against their Bean Validation constraints using one shared Validator.
 */
package org.openjfx.programmerfx.formgenerator;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class FFGModelValidator {

  /**
   * Built once at class load from the default provider; if no provider is available, initializing
   * this class fails.
   */
  private static final ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
  private static final Validator validator = validatorFactory.getValidator();

  /**
   * A model is valid when its violation set is empty. Calling this and then getViolatedConstraints
   * validates the object twice.
   */
  public static boolean isModelValid(Object object) {
    return validator.validate(object).size() == 0;
  }

	  public static Set<ConstraintViolation<Object>> getViolatedConstraints(Object object) {
    return validator.validate(object);
  }
}
