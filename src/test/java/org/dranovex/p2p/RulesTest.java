/*
 * Checks the rules the peer relies on, most of them without a network. These cover how Number160
 * prints and parses, how TextMessage splits file requests and notices and marks the request a
 * notice answers, and when TryTask stops repeating. They also cover the order of a
 * P2PTableGenerator row, and how NatPmpDevice behaves with no answer and with a NatPmpRouter on
 * loopback.
 */
package org.dranovex.p2p;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.dranovex.p2p.natpmp.ExternalAddressRequestMessage;
import org.dranovex.p2p.natpmp.MapRequestMessage;
import org.dranovex.p2p.natpmp.NatPmpDevice;
import org.dranovex.p2p.natpmp.ResultCode;
import org.dranovex.p2p.panels.P2PTableGenerator;
import org.dranovex.p2p.tasks.TaskResult;
import org.dranovex.p2p.tasks.TryTask;
import org.junit.Test;

import standins.NatPmpRouter;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

	@Test
	public void peerIdPrintsAsStoredAndParsesBack() {
		Number160 id = new Number160("0x00ab");
		// Always "0x" plus 40 zero-padded hex digits, 2 + 40 = 42 characters, which the check on
		// the random id repeats.
		assertEquals("0x00000000000000000000000000000000000000ab", id.toString());
		assertEquals(id, new Number160(id.toString()));
		Number160 random = new Number160(new Random());
		assertEquals(42, random.toString().length());
		assertEquals(random.toString(), new Number160(random.toString()).toString());
	}

	@Test
	public void fileRequestsAndNoticesShowTheirTextAndMarkTheRequest() throws Exception {
		Peer owner = new Peer(new Number160("0x1"));
		// The text splits into the name "a.txt", the size 1536 and a note that keeps its later
		// slashes.
		TextMessage request = new TextMessage("0x1/5", owner, new Number160("0x2"), 5, "file/request/a.txt/1536/a note/with a slash");
		assertEquals("a.txt", request.getFileName());
		assertEquals(1536, request.getFileSize());
		assertEquals("a note/with a slash", request.getMessage());
		assertEquals("", request.getStatus());
		// The request is stored under "0x1/5" in the owner's sent messages, and the notice built
		// next names 0x1 and 5; the status check after it shows that this sets the request to
		// "accept".
		owner.getSentMessages().put(request.getId(), request);
		TextMessage notice = new TextMessage("0x2/6", owner, new Number160("0x2"), 6, "file/accept/0x2/0x1/5/The file a.txt was accepted.");
		assertEquals("The file a.txt was accepted.", notice.getMessage());
		assertEquals(0, notice.getFileSize());
		assertEquals("accept", request.getStatus());
		assertEquals("bye", new TextMessage("0x2/7", owner, null, 7, "file/cancel/sending/0x2/7/0x1/bye").getMessage());
		// A text that fits no file form comes back whole.
		assertEquals("file/x", new TextMessage("0x2/8", owner, null, 8, "file/x").getMessage());
	}

	@Test
	public void tryTaskRunsUntilItsResultHoldsOrItsTriesAreUsed() throws Exception {
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
		AtomicInteger runs = new AtomicInteger();
		// With no result to check, the job runs on every one of its tries, here 3, as the count of
		// 3 runs shows.
		new TryTask(executor, new Thread(runs::incrementAndGet), null, 0, 3, 10, TimeUnit.MILLISECONDS).start();
		Set<String> sending = new HashSet<String>(Arrays.asList("key"));
		AtomicInteger sends = new AtomicInteger();
		new TryTask(executor, new Thread(() -> {
			if (sends.incrementAndGet() == 2)
				sending.remove("key");
		}), new TaskResult(sending, "key", false), 0, 5, 10, TimeUnit.MILLISECONDS).start();
		// 500 ms is far more than a few tries 10 ms apart need.
		Thread.sleep(500);
		assertEquals(3, runs.get());
		assertEquals(2, sends.get());
		executor.shutdown();
	}

	@Test
	public void tableRowsHoldTheMessageFirstAndAreFoundByIdentity() {
		TextMessage message = new TextMessage("0x1/5", null, new Number160("0x2"), 5, "hi");
		// The row starts with the message object itself, then gives time, to and content in the
		// order of the names; the recipient shows as its printed id.
		assertEquals(Arrays.asList(message, message.getTime(), new Number160("0x2").toString(), "hi"),
				P2PTableGenerator.getInstance().createRow(message, message, Arrays.asList("time", "to", "content")));
	}

	@Test
	public void natPmpMapsThePortAndGivesUpWithoutARouter() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		NatPmpDevice silent = new NatPmpDevice(loopback);
		ExternalAddressRequestMessage unanswered = new ExternalAddressRequestMessage(null);
		silent.enqueueMessage(unanswered);
		long start = System.currentTimeMillis();
		// Nothing answers on loopback yet, so the queue empties within 5 seconds and the message's
		// result code stays null.
		silent.waitUntilQueueEmpty();
		assertNull(unanswered.getResultCode());
		assertTrue(System.currentTimeMillis() - start < 5000);

		Thread router = new Thread(() -> {
			try {
				NatPmpRouter.main(new String[]{"127.0.0.1", "203.0.113.9"});
			} catch (Exception e) {
			}
		});
		router.setDaemon(true);
		router.start();
		NatPmpDevice device = new NatPmpDevice(loopback);
		ExternalAddressRequestMessage external = new ExternalAddressRequestMessage(null);
		MapRequestMessage map = new MapRequestMessage(false, 7000, 7000, Integer.MAX_VALUE, null);
		device.enqueueMessage(external);
		device.enqueueMessage(map);
		device.waitUntilQueueEmpty();
		assertEquals(ResultCode.Success, external.getResultCode());
		assertEquals("203.0.113.9", external.getExternalAddress().getHostAddress());
		assertEquals(ResultCode.Success, map.getResultCode());
		device.shutdown();
	}
}
