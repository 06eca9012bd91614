/*
 * Holds localized message strings for the mail event processor and for constraint checks. The
 * Eclipse NLS mechanism loads them into the public static fields when the class is first
 * initialized.
 */
package com.renritor.data.transfer.internal;

import org.eclipse.osgi.util.NLS;

public class DTMessages extends NLS {
    /**
     * NLS resolves this base name to a properties bundle and assigns each key to the static field
     * with the same name, so field names must match the keys exactly.
     */
    private static final String BUNDLE_NAME = "com.renritor.data.transfer.internal.DTMessages";

    public static String data_transfer_event_processor_send_mail_task_success_text;
    public static String data_transfer_event_processor_send_mail_unnamed_task_success_text;
    public static String data_transfer_event_processor_send_mail_task_failed_text;
    public static String data_transfer_event_processor_send_mail_unnamed_task_failed_text;
    public static String data_transfer_event_processor_send_mail_split_files_text;
    public static String data_transfer_event_processor_send_mail_sent_by_text;
    public static String data_transfer_constraint_referenced_table_not_in_transfer;
    public static String data_transfer_constraint_referenced_table_no_key;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, DTMessages.class);
    }

    private DTMessages() {}
}
