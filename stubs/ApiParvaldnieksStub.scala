// Stand-in for the remote API manager, which can't be reached from here: it issues client-credentials
// tokens and answers the changes endpoint from a JSON array of entries, each with a "date" (yyyy-MM-dd).
// Run: ApiParvaldnieksStub <entries.json>; it listens on the port of the configured changes URL.
package dagr

import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport.*
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.directives.Credentials
import spray.json.*

import java.nio.file.{Files, Path}
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import scala.concurrent.Future

object ApiParvaldnieksStub {

  def start(entries: Vector[JsValue], port: Int)(using system: ActorSystem): Future[Http.ServerBinding] = {
    val config = system.settings.config.getConfig("remote.api-parvaldnieks")
    val tokens = ConcurrentHashMap.newKeySet[String]()
    val route = concat(
      (path("token") & post & authenticateBasic("token", {
        case c @ Credentials.Provided(id) if id == config.getString("token.client_id") && c.verify(config.getString("token.client_secret")) => Some(id)
        case _ => None
      })) { _ =>
        val token = UUID.randomUUID().toString
        tokens.add(token)
        complete(JsObject("access_token" -> JsString(token)))
      },
      (path("changes") & headerValueByName(config.getString("changes.extraHeader.name")) & authenticateOAuth2("changes", {
        case Credentials.Provided(token) if tokens.contains(token) => Some(token)
        case _ => None
      }) & parameters("startDate", "endDate")) { (_, _, startDate, endDate) =>
        val (from, to) = (LocalDate.parse(startDate, DataParserUtils.DATE_FORMAT_LV), LocalDate.parse(endDate, DataParserUtils.DATE_FORMAT_LV))
        complete(JsObject("queryResults" -> JsArray(entries.filter { e =>
          val date = LocalDate.parse(DataParserUtils.getStrFromJsValue(e.asJsObject.fields, "date"))
          !date.isBefore(from) && !date.isAfter(to)
        })))
      }
    )
    Http().newServerAt("localhost", port).bind(route)
  }

  def main(args: Array[String]): Unit = {
    given system: ActorSystem = ActorSystem("stub")
    val port = Uri(system.settings.config.getString("remote.api-parvaldnieks.changes.url")).effectivePort
    start(Files.readString(Path.of(args(0))).parseJson.asInstanceOf[JsArray].elements, port)
  }
}
