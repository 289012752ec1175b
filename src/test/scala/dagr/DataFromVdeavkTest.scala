/*
 * Runs DataFromVdeavk against an in-process ApiParvaldnieksStub that serves six daily entries.
 * Each test checks which record keys a run emits: on the first run, on resumed runs, with a forced
 * start date, and with refused credentials.
 */
package dagr

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.ActorSystem
import org.junit.Assert.*
import org.junit.{After, Test}
import spray.json.*

import java.time.LocalDate
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}
import scala.util.Try

class DataFromVdeavkTest {
  given system: ActorSystem = ActorSystem("test")
  given ExecutionContext = system.dispatcher

  /**
   * day(3) gives midnight UTC three days before today as an ISO instant. The entries keep only its
   * first ten characters, the yyyy-MM-dd the stub filters on.
   */
  private def day(daysAgo: Int) = s"${LocalDate.now().minusDays(daysAgo)}T00:00:00Z"
  /**
   * code(4) gives "010104-00000".
   */
  private def code(daysAgo: Int) = s"01010$daysAgo-00000"
  // one entry a day from 5 days ago through today; the one of 2 days ago has an invalid code
  private val port = Await.result(ApiParvaldnieksStub.start(
    (0 to 5).reverse.map(d => JsObject("perPersKods" -> JsString(if (d == 2) "bad" else code(d)), "date" -> JsString(day(d).take(10)))).toVector, 0
  ), 10.seconds).localAddress.getPort

  private def connector(settings: String = "") = {
    val config = ConfigFactory.parseString(
      s"""remote.api-parvaldnieks { token.url = "http://localhost:$port/token", changes.url = "http://localhost:$port/changes"
         |changes.params.last_changed_at = "${day(3)}", $settings }""".stripMargin
    ).withFallback(ConfigFactory.load())
    DataFromVdeavk(config, "vdeavk", ApiParvaldnieks(config))
  }

  /**
   * preMaterialize exposes the source's completion callback. It is called with store applied
   * inside the Try of collected keys, so a store that throws reports a failed run to the
   * connector. The default identity reports success.
   */
  private def keys(connector: DataFromVdeavk, ts: Option[String], count: Int, store: Vector[String] => Any = identity) = Await.result(
    connector.source(ts.map(RemoteRecordTimestampInfo(_)), SchedulerInfo(count)).flatMap { s =>
      // s.get throws when the connector offers no source, which fails the test.
      val (done, source) = s.get._2.preMaterialize()
      source.runFold(Vector.empty[String])(_ :+ _.key).andThen { case keys => done(keys.map(store)) }
    },
    30.seconds
  )

  /**
   * JUnit builds a fresh instance, and so a fresh actor system, for each test, so each one is
   * terminated afterwards.
   */
  @After def stop(): Unit = system.terminate()

  @Test def firstRunSyncsFromDayBeforeConfiguredDateThroughYesterday(): Unit =
    assertEquals(Vector(code(4), code(3), code(1)), keys(connector(), None, 1))

  @Test def startDayRules(): Unit = {
    val synced = connector()
    // This first run is reported as failed, so the next run on the same connector starts again
    // from the configured date.
    keys(synced, None, 1, _ => sys.error("not stored"))
    assertEquals("a failed run is synced again", Vector(code(4), code(3), code(1)), keys(synced, None, 1))
    assertEquals("resumes from the cached day", Vector(), keys(synced, Some(day(4)), 2))
    assertEquals("one day before the queue timestamp", Vector(code(3), code(1)), keys(connector(), Some(day(2)), 2))
    val forced = connector(s"""changes.force_last_changed_at_on_startup_before = "${day(-1)}"""")
    assertEquals("forced to the configured date", Vector(code(4), code(3), code(1)), keys(forced, Some(day(1)), 1))
  }

  @Test def refusedCredentialsFailTheSync(): Unit =
    // The stub's Basic auth refuses the wrong secret with 401, and send puts that status into the
    // exception message.
    assertTrue(Try(keys(connector("token.client_secret = wrong"), None, 1)).failed.get.getMessage.contains("401"))
}
