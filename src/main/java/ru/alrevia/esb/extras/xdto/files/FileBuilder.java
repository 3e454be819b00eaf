/*
 * Rebuilds one file from numbered volume files that sit in the same folder as the file carried in
 * the Camel message body, then puts the rebuilt file back as the body. The number of volumes comes
 * from the NTX_Volumes header.
 */
package ru.alrevia.esb.extras.xdto.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;

public class FileBuilder {

    /**
     * Concatenates the files volume.1 .. volume.N from the folder of the body file into "fullFile".
     */
    public void getFullFile(Exchange exchange) throws IOException {
        File requestInfoFile = exchange.getIn().getBody(File.class);
        File folder = requestInfoFile.getParentFile();

        Integer volumes = (Integer) exchange.getIn().getHeader("NTX_Volumes");
        // Any old fullFile is removed first because the stream below appends; for example,
        // NTX_Volumes 3 appends volume.1, volume.2 and volume.3 in that order.
        File resultFile = getResultFile(folder);
        try(FileOutputStream fos = new FileOutputStream(resultFile, true)) {
            for (int i = 1; i <= volumes; i++) {
                File volume = new File(folder.getAbsolutePath() + "/volume." + i);
                // A missing volume stops the loop, and the volumes before it are already written
                // to fullFile.
                if(!volume.exists())
                    throw new FileNotFoundException("Can't found 'volume." + i + "' file" + requestInfoFile.getName());
                byte[] bytes = FileUtils.readFileToByteArray(volume);
                fos.write(bytes);
            }
        }
        exchange.getIn().setBody(resultFile);
    }

    private File getResultFile(File folder) throws IOException {
        File resultFile = new File(folder.getAbsolutePath() + "/fullFile");
        if (resultFile.exists())
            resultFile.delete();
        resultFile.createNewFile();
        return resultFile;
    }
}
