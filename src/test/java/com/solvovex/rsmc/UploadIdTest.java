/*
 * Checks UploadId against PlatformServer's upload path. A Base64 picture sent for a new ID card
 * makes that person recognisable by the same picture, and a body that is not a picture is refused
 * without the callback running.
 */
package com.solvovex.rsmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UploadIdTest extends PlatformTestBase {
	private final AtomicInteger returned = new AtomicInteger();
	/**
	 * The callback counts its calls and returns true.
	 */
	private final UploadId upload = new UploadId(() -> returned.incrementAndGet() > 0);

	@Test
	public void uploadMakesPersonKnown() throws Exception {
		String newId = "110101199001015678";
		upload.uploadImageInfo(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(OTHER))), newId, "1");
		waitUntil(() -> returned.get() == 1);

		logOn(newId);
		assertEquals("通过", ResultActivityTest.recognize(capture(OTHER)));
	}

	@Test
	public void refusedUploadIsNotSuccessful() throws Exception {
		upload.setSuccessed(true);
		upload.uploadImageInfo("not a picture", ID, "1");
		// The flag was set true beforehand, so its fall to false shows that the refusal was
		// handled.
		waitUntil(() -> !upload.isSuccessed());
		assertEquals(0, returned.get());
	}
}
