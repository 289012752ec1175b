/*
 * Runs the vdeavk connector once as scheduler run 1 and prints each record to stdout.
 */
package dagr

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.ActorSystem
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.Try

/** Runs one sync as scheduler run 1; the optional argument is the queue's last timestamp. */
object Main {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    given system: ActorSystem = ActorSystem("dagr", config)
    given ExecutionContext = system.dispatcher
    val connector = DataFromVdeavk(config, "vdeavk", ApiParvaldnieks(config))
    val done = connector.source(args.headOption.map(RemoteRecordTimestampInfo(_)), SchedulerInfo(1)).flatMap {
      case Some((_, source)) => source.runForeach(println)
      case None => Future.unit
    }
    // A failed sync is logged and not rethrown, so the actor system is still terminated and main
    // returns normally.
    Try(Await.result(done, Duration.Inf)).failed.foreach(LoggerFactory.getLogger("Main").error("Sync failed", _))
    Await.ready(system.terminate(), Duration.Inf)
  }
}
