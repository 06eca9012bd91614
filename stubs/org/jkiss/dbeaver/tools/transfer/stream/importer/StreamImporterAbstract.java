/* Stand-in for the host platform's API (org.jkiss): only the members this plug-in calls. */
package org.jkiss.dbeaver.tools.transfer.stream.importer;

import java.io.InputStream;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataImporterSite;
import org.jkiss.dbeaver.tools.transfer.stream.StreamDataImporterColumnInfo;
import org.jkiss.dbeaver.tools.transfer.stream.StreamEntityMapping;

public abstract class StreamImporterAbstract {
    private IStreamDataImporterSite site;

    public void init(IStreamDataImporterSite site) {
        this.site = site;
    }

    protected IStreamDataImporterSite getSite() {
        return site;
    }

    public abstract List<StreamDataImporterColumnInfo> readColumnsInfo(StreamEntityMapping entityMapping, InputStream inputStream) throws DBException;

    public abstract void runImport(DBRProgressMonitor monitor, DBPDataSource streamDataSource, InputStream inputStream, IDataTransferConsumer<?, ?> consumer) throws DBException;
}
