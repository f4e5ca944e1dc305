/*
 * Combines check plugins so that a record bill passes only when every active plugin accepts it,
 * with one variant that throws and one that does not.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.feeshare.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CheckPluginProxy extends AbstractFSPluginProxy<IWriteOffCheckPlugin>
		implements IWriteOffCheckPlugin {

	@Override
	public boolean check(DynamicObject recordBill) {
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins();
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			// The first plugin that rejects ends the loop with a KDBizException, so later plugins
			// are not asked.
			if (!plugin.check(recordBill)) {
				throw new KDBizException(EngineLang.writeOffValidateFail());
			}
		}
		return true;
	}

	@Override
	public boolean checkWithoutException(DynamicObject recordBill) {
		List<IWriteOffCheckPlugin> allPlugins = getAllPlugins();
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			// The same all-must-pass rule applies, but the first rejection returns false instead
			// of throwing.
			if (!plugin.checkWithoutException(recordBill)) {
				return false;
			}
		}
		return true;
	}

}
