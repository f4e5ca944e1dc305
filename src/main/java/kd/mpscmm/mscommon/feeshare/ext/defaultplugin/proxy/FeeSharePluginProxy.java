/*
 * Broadcasts each write-off execution hook to all active plugins in standard-then-extension order.
 * Every plugin sees the same argument objects and can see changes made by earlier plugins. Most
 * hooks return nothing; buildBackSql instead collects each plugin's SQL map into one result.
 */
package kd.mpscmm.mscommon.feeshare.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapper;
import kd.mpscmm.mscommon.feeshare.business.engine.core.record.FeeShareRecordMapping;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销执行点步骤 总控
 *
 */
public class FeeSharePluginProxy extends AbstractFSPluginProxy<IWriteOffPlugin> implements IWriteOffPlugin {

	/**
	 * 生成自动核销记录后执行
	 * 
	 * <pre>
	 * 自动核销完成后扩展
	 * </pre>
	 */
	@Override
	public void afterWfRecordStrategy(List<DynamicObject> records) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.afterWfRecordStrategy(records);
		}
	}

	/**
	 * 生成核销记录前执行
	 * 
	 * @param recordMapping 核销记录及其核销对象
	 */
	public void beforeWfRecordGenerate(FeeShareRecordMapper recordMapping) {
		// Flattens the mapper into its bill plus the write-off object of each mapping, in mapping
		// order, then gives the same bill and list to every plugin; with no mappings the plugins
		// get an empty list.
		DynamicObject recordBill = recordMapping.getRecordBill();
		List<WriteOffObjectBase> objs = new ArrayList<>(16);
		for (FeeShareRecordMapping recordMap : recordMapping.getRecordMappings()) {
			objs.add(recordMap.getWriteOffObject());
		}
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			// All plugins share one list instance, so an object one plugin adds or removes is what
			// the next plugin receives.
			plugin.beforeWfRecordGenerate(recordBill, objs);
		}
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> objs) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.beforeWfRecordGenerate(recordBill, objs);
		}
	}

	@Override
	@Deprecated
	public void beforeWfRecordGenerate(DynamicObject recordBill) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.beforeWfRecordGenerate(recordBill);
		}
	}

	/**
	 * 删除核销单的反写SQL,用于反写核销数据的字段等特性
	 * 
	 * @param records 需要反写的核销记录
	 * @return 反写的SQL语句 key 值（表名 ，key ）值（sql语句,资源对象 ）
	 */
	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		// The map starts empty, so with no plugins, or only plugins that return null, an empty map
		// is returned rather than null; each non-null plugin map is merged in by
		// CommonUtils.buildSqlMap in plugin order.
		Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
		for (IWriteOffPlugin plugin : plugins) {
			Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);

			// 空指针判断
			if (sqlMap == null)
				continue;

			CommonUtils.buildSqlMap(map, sqlMap);
		}
		return map;
	}

	/**
	 * 生成核销单后反写操作
	 */
	@Override
	public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.afterWfAutoGenerate(generateBills);
		}
	}

	/**
	 * 查看日志
	 * 
	 * <pre>
	 * 查看日志操作触发
	 * </pre>
	 */
	@Override
	public void viewWfLog(List<DynamicObject> logs) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.viewWfLog(logs);
		}
	}
}
