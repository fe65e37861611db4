/*
 * Runs the attachment service in the MetadataAttachServicesConfig context and follows files
 * through their whole life. The first test does a single upload through the static
 * IAttachService.upload, reads it back by attach GUID, replaces its content and deletes it. The
 * second test sends two blocks out of order, merges them with completeMultipartUpload and then
 * finds the result by MD5 through queryFileStatus. The content comes from seeded Random bytes, so
 * the expected data can be rebuilt. Random UUIDs keep owners, upload groups and MD5 keys apart
 * from rows left by other runs.
 */
package com.quaralia.frame.service.attach;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.frame.service.MetadataAttachServicesConfig;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(MetadataAttachServicesConfig.class)
class AttachServiceTest
{
    @Autowired
    private IAttachService attachService;

    /**
     * Returns n pseudo-random bytes; one seed always yields the same bytes, so each expected array
     * can be compared exactly.
     */
    private static byte[] bytes(int n, long seed)
    {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void uploadedFileIsReadBackByteForByteReplacedAndDeleted() throws IOException
    {
        String owner = UUID.randomUUID().toString();
        byte[] content = bytes(300_000, 1);
        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachFileName("report.pdf");
        info.setContentType(".pdf");
        info.setWebContentType("application/pdf");
        info.setCliengGuid(owner);
        // For a non-chunked upload, upload returns a FrameAttachInfo and sets the attach GUID on
        // the info object passed in, as the next two assertions require.
        Object result = IAttachService.upload(info, new ByteArrayInputStream(content));

        assertEquals(FrameAttachInfo.class, result.getClass());
        assertNotNull(info.getAttachGuid());
        FrameAttachStorage stored = attachService.getAttach(info.getAttachGuid());
        assertArrayEquals(content, stored.getContent().readAllBytes());
        assertEquals(300_000L, stored.getSize());
        assertEquals("application/pdf", stored.getContentType());
        assertEquals("report.pdf", stored.getAttachFileName());
        // getAttachInfoListByGuid looks up the owner GUID set through setCliengGuid; one upload
        // gives one row.
        assertEquals(1, attachService.getAttachInfoListByGuid(owner).size());

        byte[] changed = bytes(1000, 2);
        // updateAttach gets the stored detail record, not the local info, and swaps the content
        // under the same GUID: 1,000 new bytes replace the 300,000.
        attachService.updateAttach(attachService.getAttachInfoDetail(info.getAttachGuid()),
                new ByteArrayInputStream(changed));
        assertArrayEquals(changed, attachService.getAttach(info.getAttachGuid()).getContent().readAllBytes());

        // Only the GUID is set on the condition; deleteAttach fills in the file name on it, as the
        // next assertion checks.
        FrameAttachInfo condition = new FrameAttachInfo(info.getAttachGuid());
        attachService.deleteAttach(condition);
        assertEquals("report.pdf", condition.getAttachFileName());
        // Once the file is deleted, getAttach returns null rather than throwing, and no rows are
        // left for the owner.
        assertNull(attachService.getAttach(info.getAttachGuid()));
        assertEquals(0, attachService.getAttachInfoListByGuid(owner).size());
    }

    @Test
    void chunksAreMergedInBlockOrderAndTheMd5IsFoundForInstantUpload() throws IOException
    {
        String uploadGuid = UUID.randomUUID().toString();
        String md5 = UUID.randomUUID().toString();
        byte[] first = bytes(5000, 3);
        byte[] second = bytes(777, 4);
        // Block 1 is sent before block 0, which shows that the merge follows the block number, not
        // the arrival order; only block 1 carries the finish flag.
        for (int block : new int[] {1, 0}) {
            FrameAttachInfo chunk = new FrameAttachInfo();
            chunk.setAttachFileName("big.bin");
            chunk.setUploadGuid(uploadGuid);
            chunk.setFileBlockSqNo(block);
            chunk.setFinish(block == 1);
            Object result = IAttachService.upload(chunk, new ByteArrayInputStream(block == 0 ? first : second));
            // A chunk upload returns a map whose isFileFinished entry mirrors the finish flag:
            // false for block 0 and true for block 1.
            assertEquals(block == 1, ((Map<?, ?>) result).get("isFileFinished"));
        }
        FrameAttachInfo info = new FrameAttachInfo();
        info.setAttachGuid(UUID.randomUUID().toString());
        info.setAttachFileName("big.bin");
        info.setUploadGuid(uploadGuid);
        info.setMd5ID(md5);
        // Joins the blocks stored under the upload GUID into one attachment with the new attach
        // GUID, and makes the MD5 findable.
        FrameAttachInfo done = attachService.completeMultipartUpload(info);

        // The length is the sum of both blocks: 5000 + 777 = 5777.
        assertEquals(5777L, done.getAttachLength());
        byte[] merged = attachService.getAttach(done.getAttachGuid()).getContent().readAllBytes();
        // Block 0 fills bytes 0 to 4999 and block 1 fills bytes 5000 to 5776.
        assertArrayEquals(first, Arrays.copyOfRange(merged, 0, 5000));
        assertArrayEquals(second, Arrays.copyOfRange(merged, 5000, 5777));

        AttachStorage query = new AttachStorage();
        query.setMd5ID(md5);
        // The result entry is itself a map; a known MD5 reports the file as finished, along with
        // the attach GUID of the merged file.
        Map<?, ?> status = (Map<?, ?>) IAttachService.queryFileStatus(query).get("result");
        assertEquals(true, status.get("isFileFinished"));
        assertEquals(done.getAttachGuid(), status.get("attachGuid"));
        query.setMd5ID(UUID.randomUUID().toString());
        // An MD5 with no stored file reports isFileFinished as false.
        assertFalse((Boolean) ((Map<?, ?>) IAttachService.queryFileStatus(query).get("result")).get("isFileFinished"));
    }
}
