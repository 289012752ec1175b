package dagr

import com.typesafe.config.Config
import spray.json.*
import spray.json.DefaultJsonProtocol.*

import java.security.MessageDigest
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDateTime, ZoneOffset}
import scala.util.Try
import scala.util.matching.Regex

/** Turns an entry into a Record's data. */
class Renderer(config: Config) {
  def render(entity: JsValue): String = entity.compactPrint
}

object DataParserUtils {

  val DATE_FORMAT_LV: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

  /** The ISO instant, or null where it can't be parsed. */
  def parseDateTimeAsInstant(s: String): Instant = Try(Instant.parse(s)).getOrElse(null)

  /** The named string field; throws where it is missing or not a string. */
  def getStrFromJsValue(fields: Map[String, JsValue], name: String): String = fields(name).convertTo[String]

  /** A one-way hash of a person code, for the logs. */
  def entityNrHash(entityNr: String): String =
    MessageDigest.getInstance("SHA-256").digest(entityNr.getBytes("UTF-8")).map("%02x".format(_)).mkString

  /**
   * The record of one entry, keyed by its perPersKods and stamped with the day it was fetched for.
   * A code that matches none of the patterns gives a null key and a warning.
   */
  def parseVdeavkRecord(
    entity: JsValue,
    day: LocalDateTime,
    replaceEntityNrInTrackingLogWithHash: Boolean,
    patterns: List[Regex]
  )(using renderer: Renderer): (Record, Option[String]) = {
    val entityNr = getStrFromJsValue(entity.asJsObject.fields, "perPersKods")
    val valid = patterns.exists(_.matches(entityNr))
    val shownNr = if (replaceEntityNrInTrackingLogWithHash) entityNrHash(entityNr) else entityNr
    (
      Record(if (valid) entityNr else null, day.toInstant(ZoneOffset.UTC).toString, renderer.render(entity)),
      Option.when(!valid)(s"Dropped entry: perPersKods $shownNr matches no entity_validation_patterns")
    )
  }
}
