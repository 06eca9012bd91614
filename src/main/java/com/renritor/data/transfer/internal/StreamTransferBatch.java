package com.renritor.data.transfer.internal;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;

/**
 * Keeps all produced files of several stream consumers together with the stream consumer context.
 */
public record StreamTransferBatch(
    /**
     * Last stream consumer of the batch.
     */
    @NotNull StreamTransferConsumer context,
    /**
     * Produced output files, without duplicates.
     */
    @NotNull List<Path> files,
    /**
     * Whether at least one consumer has written a row.
     */
    boolean hasRows
) {

    /**
     * Collects partial batches into a single logical batch.
     */
    @NotNull
    public static StreamTransferBatch collect(@NotNull List<StreamTransferConsumer> streamConsumers) {
        // Rejected because the batch context is taken from the last consumer.
        if (streamConsumers.isEmpty()) {
            throw new IllegalArgumentException("Cannot collect an empty stream transfer batch");
        }

        // Keeps first-seen order and drops repeats: outputs [a, b] and [b, c] give [a, b, c].
        LinkedHashSet<Path> files = new LinkedHashSet<>();
        boolean hasRows = false;
        for (StreamTransferConsumer consumer : streamConsumers) {
            files.addAll(consumer.getOutputFiles());
            // A consumer that is no longer before its first row has written at least one row.
            hasRows |= !consumer.isBeforeFirstRow();
        }

        return new StreamTransferBatch(streamConsumers.getLast(), List.copyOf(files), hasRows);
    }
}
