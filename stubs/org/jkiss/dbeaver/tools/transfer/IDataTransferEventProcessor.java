/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTask;

public interface IDataTransferEventProcessor<T extends IDataTransferConsumer<?, ?>> {
    enum Event {
        START,
        FINISH
    }

    void processEvent(DBRProgressMonitor monitor, Event event, T consumer, DBTTask task, Map<String, Object> processorSettings) throws DBException;

    void processError(DBRProgressMonitor monitor, Throwable error, T consumer, DBTTask task, Map<String, Object> processorSettings) throws DBException;
}
