package kd.tmc.fbp.business.validate;

import kd.bos.entity.validate.AbstractValidator;

/** Stand-in for the treasury base library's validator base, run by the host's operation runner. */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {
}
