/*
 * Lets filter plugins drop fee-share objects. filterObjCondition converts the objects to plugin
 * arguments and runs every plugin over that list. When the list shrinks, the objects whose primary
 * keys are no longer present are removed from the caller's list in place.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.feeshare.business.engine.core.src.bo.FeeShareObject;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

public class FilterPluginProxy extends AbstractFSPluginProxy<IFilterPlugin> implements IFilterPlugin {

	private static final Log logger = LogFactory.getLog(FilterPluginProxy.class);

	@Override
	public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
		List<IFilterPlugin> allPlugins = getAllPlugins();
		for (IFilterPlugin plugin : allPlugins) {
			plugin.filterCondition(writeOffObjects);
		}
	}

	public void filterObjCondition(List<FeeShareObject> writeOffObjects) {
		List<WriteOffObjectArgs> writeOffObjectArgs = FsPluginExtFactory.batchWriteObjectChangeArgs(writeOffObjects);
		filterCondition(writeOffObjectArgs);
		// Pruning runs only when the size changes, so a plugin that swaps entries without changing
		// the count leaves the objects as they were.
		if (writeOffObjectArgs.size() != writeOffObjects.size()) {
			removeWriteOffObject(writeOffObjects, writeOffObjectArgs);
		}
	}

	public static void removeWriteOffObject(List<FeeShareObject> writeOffObjects,
			List<WriteOffObjectArgs> writeOffObjectArgs) {
		// 脏数据过滤
		if (writeOffObjectArgs.isEmpty()) {
			writeOffObjects.clear();
			logger.info("核销扩展点插件已经过滤掉所有数据");
			return;
		}

		Set<Object> filterWriteOffObjectId = new HashSet<Object>(writeOffObjectArgs.size());
		for (WriteOffObjectArgs writeOffObjectArg : writeOffObjectArgs) {
			Object pk = writeOffObjectArg.getWriteOffObjectBase().getPkValue();
			if (pk != null) {
				filterWriteOffObjectId.add(pk);
			}
		}
		Set<Object> writeOffObjectId = new HashSet<Object>(writeOffObjects.size());
		Iterator<FeeShareObject> it = writeOffObjects.iterator();
		while (it.hasNext()) {
			FeeShareObject curWriteOffObject = it.next();
			// 核销 对象ID
			Object curObjectId = curWriteOffObject.getFeeShareObjectBase().getPkValue();
			// Objects whose primary key is null are never removed. For example, objects with keys
			// 1, 2 and 3 and surviving arguments with keys 1 and 3 leave objects 1 and 3.
			if (curObjectId != null) {
				writeOffObjectId.add(curObjectId);
				if (filterWriteOffObjectId.contains(curObjectId)) {
					continue;
				}
				it.remove();
			}
		}
	}
}
