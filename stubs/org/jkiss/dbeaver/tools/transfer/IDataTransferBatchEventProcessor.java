/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;

public interface IDataTransferBatchEventProcessor<T extends IDataTransferConsumer<?, ?>> {
    void processBatch(DBRProgressMonitor monitor, List<T> consumers, Throwable error, DBTTask task, Map<String, Object> processorSettings) throws DBException;
}
