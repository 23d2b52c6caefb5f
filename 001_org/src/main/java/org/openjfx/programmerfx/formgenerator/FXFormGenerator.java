package org.openjfx.programmerfx.formgenerator;

/**
 * A FXForm generator. Generates a form, using JavaFX, for a given input model. In
 * order to generate a FXForm, you need to do the following:
 * <p>
 * <code>
&nbsp; Form form = FXFormGenerator.forModel(model).generate();
 * </code>
 * </p>
 */
public class FXFormGenerator {

  /**
   * Only starts the builder; configuration and generation happen on the returned FFGBuilder.
   */
  public static FFGBuilder forModel(Object model) {
    return new FFGBuilder(model);
  }
}
