/*
 * Reads and clears codes on a CAN module, addressed by a header built from 18DA around the request
 * id and a filter built from 18DAF1 and the response id. Both methods set up the channel, then
 * turn headers on for one request and off again.
 */
package com.sybedor.core.vehicle.module;

import com.sybedor.core.vehicle.EnhancedModule;
import obd.ObdUtils;
import obd.elm.ElmCommands;

public class IsoTpCanModule extends DiagnosticCodeParser {
	public IsoTpCanModule(EnhancedModule enhancedModule) {
		super(enhancedModule);
	}

	private boolean setupCanChannel() {
		String shCommand = ElmCommands.getShCommand();
		String cfCommand = ElmCommands.getCfCommand();
		if (!isCommandSupported(ObdUtils.formatString("%s18DA%sF1", shCommand, this.module.getRequestId()))) {
			return false;
		}
		if (!isCommandSupported(ObdUtils.formatString("%s18DAF1%s", cfCommand, this.module.getResponseId()))) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isEnabled() {
		if (!setupCanChannel()) {
			return false;
		}
		isCommandSupported(ElmCommands.getH1Command());
		decodeUdsFrames(queryWithRetry("19020C"));
		isCommandSupported(ElmCommands.getH0Command());
		// True once the channel is set up, even when no codes decode.
		return true;
	}

	@Override
	public boolean isCommon() {
		if (!setupCanChannel()) {
			return false;
		}
		isCommandSupported(ElmCommands.getH1Command());
		queryWithRetry("14FFFFFF");
		isCommandSupported(ElmCommands.getH0Command());
		return true;
	}
}
