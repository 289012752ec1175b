/*
 * Streams records from a remote API one day at a time, starting from a queue timestamp, a
 * configured date or the last day this instance fetched, and turns each returned entry into a
 * Record. source() builds a Pekko stream in which unfoldAsync walks forward day by day, fetching a
 * token and then that day's data. flatMapConcat flattens each day's entries, parseVdeavkRecord
 * converts them, and records with a null key are dropped. The shared state is
 * cachedLastStartLdtOpt, which is set after each fetched day and put back by the materialized
 * callback when a run fails.
 */
package dagr

import com.typesafe.config.Config
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.model.headers.{BasicHttpCredentials, RawHeader}
import org.apache.pekko.stream.scaladsl.Source
import org.slf4j.LoggerFactory
import spray.json.{JsArray, JsObject}

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.{LocalDateTime, ZoneOffset}
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.util.control.NonFatal
import scala.util.matching.Regex

class DataFromVdeavk(
    override val config: Config,
    view_name: String,
    apiParvaldnieks: ApiParvaldnieks
)(
  implicit system: ActorSystem,
    ec: ExecutionContext
) extends ConnectorData {

  import HttpResponseParser.given
  import DataParserUtils.*

  private val logger = LoggerFactory.getLogger("DataFromVdeavk")
  private val loggerTracking = LoggerFactory.getLogger("Tracking[Vdeavk]")

  /**
   * Holds the last day fetched successfully and is shared by every source() call on this instance,
   * so later runs resume from it; a failed run puts back the day it started from.
   */
  private val cachedLastStartLdtOpt: AtomicReference[Option[LocalDateTime]] = new AtomicReference[Option[LocalDateTime]](None)
  /**
   * Start date used when no queue timestamp exists, or when the startup override applies.
   */
  private val configLastChangedAt = config.getString("remote.api-parvaldnieks.changes.params.last_changed_at")
  private val changesValidationPatterns: List[Regex] = config.getStringList("remote.api-parvaldnieks.changes.entity_validation_patterns")
    .asScala
    .toList
    .map(Regex(_))
  private val replaceEntityNrInTrackingLogWithHash: Boolean = config.getBoolean("remote.api-parvaldnieks.replaceEntityNrInTrackingLogWithHash")
  /**
   * True only if the optional path is present and parses to an instant that is still in the
   * future. While true, the first scheduler run ignores the queue timestamp and starts from
   * configLastChangedAt.
   */
  private val forceLastChangedAtOnStartup: Boolean = Option("remote.api-parvaldnieks.changes.force_last_changed_at_on_startup_before")
    .filter(config.hasPath)
    .map(config.getString)
    .exists { d =>
      Option(DataParserUtils.parseDateTimeAsInstant(d))
        .exists(java.time.Instant.now().isBefore)
    }

  /**
   * Lazy, so the scope path is read on the first token request; the value is URL-encoded before it
   * is sent.
   */
  private lazy val withScope: List[(String, String)] = List(("scope", URLEncoder.encode(config.getString("remote.api-parvaldnieks.changes.scope"), StandardCharsets.UTF_8)))
  /**
   * A single header whose name comes from config and whose value is the string form of the
   * configured basic credentials.
   */
  lazy val extraHeaders: List[RawHeader] = List(
    RawHeader(
      config.getString("remote.api-parvaldnieks.changes.extraHeader.name"),
      BasicHttpCredentials(
        username = config.getString("remote.api-parvaldnieks.changes.extraHeader.basic.username"),
        password = config.getString("remote.api-parvaldnieks.changes.extraHeader.basic.password")
      ).toString()
    )
  )

  private val renderer = Renderer(config)

  override def syncType: SyncType = SyncTypeDiffAndTimestamps

  override def source(ts: Option[RemoteRecordTimestampInfo], schedulerInfo: SchedulerInfo): Future[Option[(SourceInfo, Source[Record, Try[_] => Unit])]] = Future {
    // Snapshot taken before the stream changes the cache, so that a failed run can restore it.
    val cachedAtStartOpt = cachedLastStartLdtOpt.get()

    // Priority is the cached day, then the queue timestamp, then configLastChangedAt. A queue
    // timestamp on day D starts at D minus one to overlap the last fetch, while the configured
    // date starts on its own day. The paired null is discarded.
    val (startLdt, _) = cachedLastStartLdtOpt.get().map(_ -> null).getOrElse(
      Option(
        ts.map { t => logger.debug(s"Retrieved queue last timestamp: ${t.timestamp}"); (t.timestamp, false) }
          .filterNot(_ => schedulerInfo.count == 1 && forceLastChangedAtOnStartup)
          .getOrElse { logger.debug(s"Initiate with configLastChangedAt: $configLastChangedAt"); (configLastChangedAt, true) }
      ).map { (s, isStartDateFromConf) => parseDateTimeAsInstant(s).atZone(ZoneOffset.UTC).toLocalDateTime.minusDays(if (isStartDateFromConf) 0 else 1) -> null }.getOrElse(sys.error("Couldn't determine start time"))
    )

    // The materialized value is a callback that the consumer calls with the run's outcome.
    Some(
      SourceInfo(null, null),
      Source
        // one day per step, until the next day lies in the future
        .unfoldAsync(startLdt) {
          sLdt =>
            val params = {
              // Only on the first scheduler run with nothing cached does the window widen to the
              // previous day through sLdt. Otherwise startDate equals endDate.
              val minusDays = if (schedulerInfo.count == 1 && cachedLastStartLdtOpt.get().isEmpty) 1 else 0
              Map(
                "startDate" -> DataParserUtils.DATE_FORMAT_LV.format(sLdt.minusDays(minusDays)),
                "endDate" -> DataParserUtils.DATE_FORMAT_LV.format(sLdt)
              )
            }
            logger.info(s"Scheduler counter: ${schedulerInfo.count}; startDate: ${params.getOrElse("startDate", "?")}; endDate: ${params.getOrElse("endDate", "?")}")
            // Tags every log line and error for this request, so tracking entries can be matched
            // to it.
            val getPageDataUuid = UUID.randomUUID()
            // A fresh token is requested for every day step.
            apiParvaldnieks.getToken(withScope).flatMap { token =>
              apiParvaldnieks.getData[JsObject](token, params, bearerAuth = true, extraHttpHeaders = extraHeaders, getPageDataUuid)
                .map(pageData => (pageData.fields.get("queryResults"), pageData.compactPrint))
                .map {
                  // Throwing fails the stream, and the consumer's callback then resets the cache
                  // to cachedAtStartOpt.
                  case (None, pageData_str) => throw Exception(s"[${getPageDataUuid}] No queryResults array in retrieved result. Data retrieved: $pageData_str")
                  case (Some(JsArray(a)), _) =>
                    if (a.nonEmpty) {
                      // Logs each entry's perPersKods, hashed if configured. An entry that cannot
                      // be read shows a placeholder instead of failing the fetch.
                      loggerTracking.info(
                        a.map(e => try {
                          getStrFromJsValue(e.asJsObject.fields, "perPersKods")
                        } catch {
                          case NonFatal(_) => "<parse err>"
                        })
                          .map(entityNr => if (replaceEntityNrInTrackingLogWithHash) apiParvaldnieks.entityNrHash(entityNr) else entityNr)
                          .mkString(s"[${getPageDataUuid}] pageData records [${a.size}]: ", ",", "")
                      )
                    }
                    else loggerTracking.info(s"[${getPageDataUuid}] no pageData records")
                    // Each entry is paired with its day, so that parsing knows which date it came
                    // from.
                    a.map((sLdt, _)).iterator
                  case (Some(_), pageData_str) => throw Exception(s"[${getPageDataUuid}] QueryResults is not array in retrieved result. Data retrieved: $pageData_str")
                }
                .map { records =>
                  // Set as soon as the day's response is accepted, before its records reach
                  // downstream stages.
                  cachedLastStartLdtOpt.set(Some(sLdt))

                  val nextStartLdt = sLdt.plusDays(1)

                  // The unfold ends once the next day has not started yet.
                  if (LocalDateTime.now().isBefore(nextStartLdt)) None
                  else Some(nextStartLdt, records)
                }
            }

        }
        .flatMapConcat {
          records =>
            Source.fromIterator { () => records }
        }
        .mapAsync(3) { case (sLdt, entity) =>
          val (record, logMsgOpt) = parseVdeavkRecord(entity, sLdt, replaceEntityNrInTrackingLogWithHash, changesValidationPatterns)(using renderer)
          logMsgOpt.foreach(logger.warn)
          Future.successful(record)
        }
        .filter {
          // Entries the parser rejects come back with a null key and are dropped here.
          _.key != null
        }
        .mapMaterializedValue(_ => (result: Try[_]) => if (result.isFailure) cachedLastStartLdtOpt.set(cachedAtStartOpt))
    )
  }

}
