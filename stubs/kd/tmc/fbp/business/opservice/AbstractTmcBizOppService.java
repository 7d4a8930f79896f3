package kd.tmc.fbp.business.opservice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** Stand-in for the treasury base library's operation service base, run by the host's operation runner. */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {
}
