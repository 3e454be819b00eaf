/*
 * Reassembles a big packet from its parts. The body file marks the packet folder, and
 * NTX_PartCount gives the number of parts. The parts volume.1 through volume.N are appended in
 * order, byte for byte, into a freshly recreated fullFile in that folder, which then becomes the
 * body.
 */
package ru.alrevia.esb.extras.file.service.big.packets.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;

public class FileBuilder {

    /**
     * collection all peaces of file in one full file
     */
    public void getFullFile(Exchange exchange) throws IOException {

        File requestInfoFile = exchange.getIn().getBody(File.class);
        File folder = requestInfoFile.getParentFile();
        Integer volumes = (Integer) exchange.getIn().getHeader("NTX_PartCount");
        File resultFile = getResultFile(folder);

        try (FileOutputStream fos = new FileOutputStream(resultFile, true)) {

            // Parts are numbered from 1, so with NTX_PartCount 3 the files read are volume.1,
            // volume.2 and volume.3.
            for (int i = 1; i <= volumes; i++) {
                File volume = new File(folder.getAbsolutePath() + "/volume." + i);
                if (volume.exists()) {
                    byte[] bytes = FileUtils.readFileToByteArray(volume);
                    fos.write(bytes);
                } else {
                    // A missing part stops the loop with the earlier parts already written to
                    // fullFile.
                    throw new FileNotFoundException("Can't found 'volume." + i + "' file" + requestInfoFile.getName());
                }
            }
        }
        exchange.getIn().setBody(resultFile);
    }

    /**
     * Return file with result after collection peaces of file
     */
    private File getResultFile(File folder) throws IOException {
        File resultFile = new File(folder.getAbsolutePath() + "/fullFile");
        if (resultFile.exists()) {
            // Deleting first matters because the stream above opens in append mode and would
            // otherwise add to old content.
            resultFile.delete();
        }
        resultFile.createNewFile();
        return resultFile;
    }
}
