package dagr

import com.typesafe.config.Config
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.Future
import scala.util.Try

sealed trait SyncType
case object SyncTypeDiffAndTimestamps extends SyncType

/** The last record timestamp of the queue, as Record.timestamp gives it. */
case class RemoteRecordTimestampInfo(timestamp: String)

/** The scheduler's run counter: 1 on its first run. */
case class SchedulerInfo(count: Int)

case class SourceInfo(name: String, description: String)

/** One entry keyed by person code; a null key marks an entry that is dropped. */
case class Record(key: String, timestamp: String, data: String)

/** A source of change records that the scheduler runs. */
trait ConnectorData {
  def config: Config

  def syncType: SyncType

  def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]]
}
