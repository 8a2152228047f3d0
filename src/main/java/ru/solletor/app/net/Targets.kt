/*
 * Supplies the diagnostic catalogue: ping and trace hosts, DNS and DoH servers, services to check
 * and download tests. load tries four sources in turn: a cache younger than seven days, a network
 * fetch, a cache of any age, then the embedded JSON. A fetched copy is saved to SharedPreferences
 * only after it parses. Every source goes through parse, which builds the immutable data classes
 * and returns null for malformed or target-less JSON, so a bad download never replaces a working
 * catalogue.
 */
package ru.solletor.app.net

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Targets. Узлы пинга и трассировки, DNS/DoH-серверы и цели проверки.
 *
 * [targets] полный набор для вкладки «Сервисы»; [QUICK_IDS] быстрый набор на главной.
 * Приоритет источников: свежий кеш, сеть, кеш любого возраста, зашитый [EMBEDDED_JSON].
 */
object Targets {

    /**
     * group is an empty string when the entry has none; id, label and host are required, and a
     * missing one makes parse reject the whole catalogue.
     */
    data class Target(val id: String, val label: String, val host: String, val group: String)

    /** Сервер для трассировки, DNS или DoH: value хранит хост, IP или URL. */
    data class Server(val id: String, val label: String, val value: String)

    /** Загрузочный тест: производительность сетевого подключения. */
    data class Throughput(val id: String, val label: String, val url: String, val bytes: Long)

    /** Всё курируемое с диагностического сервера. */
    data class Catalogue(
        val version: Int,
        val speedBase: String,
        val pingHost: String,
        val traceTargets: List<Server>,
        val dnsServers: List<Server>,
        val dohServers: List<Server>,
        val targets: List<Target>,
        val throughput: List<Throughput>,
    )

    /** Быстрый набор целей из полного каталога. */
    val QUICK_IDS = setOf("gosuslugi", "vk", "youtube", "winupdate")

    /**
     * Private SharedPreferences file holding the raw catalogue JSON and its fetch time; load
     * writes both keys together.
     */
    private const val PREFS = "solletor-targets"
    private const val KEY_JSON = "json"
    private const val KEY_FETCHED = "fetchedAt"
    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private const val TTL_MS = 7L * 24 * 3600 * 1000

    /** Резерв для автономной работы. */
    internal val EMBEDDED_JSON = """
        {
          "version": 1,
          "speedBase": "https://checkpoint.example",
          "traceTargets": [
            {"id": "ru", "label": "наш сервер в России", "host": "checkpoint.example"},
            {"id": "yandex", "label": "крупный российский узел", "host": "ya.ru"},
            {"id": "global", "label": "зарубежный узел", "host": "www.google.com"}
          ],
          "dnsServers": [
            {"id": "google", "label": "Google", "ip": "8.8.8.8"},
            {"id": "cloudflare", "label": "Cloudflare", "ip": "1.1.1.1"},
            {"id": "yandex", "label": "Яндекс", "ip": "77.88.8.8"}
          ],
          "dohServers": [
            {"id": "cloudflare", "label": "Cloudflare DoH", "url": "https://cloudflare-dns.com/dns-query"},
            {"id": "google", "label": "Google DoH", "url": "https://dns.google/dns-query"}
          ],
          "targets": [
            {"id": "gosuslugi", "label": "Госуслуги", "host": "www.gosuslugi.ru", "group": "Государство"},
            {"id": "sber", "label": "Сбербанк", "host": "www.sberbank.ru", "group": "Банки"},
            {"id": "tinkoff", "label": "Т-Банк", "host": "www.tbank.ru", "group": "Банки"},
            {"id": "mailru", "label": "Почта Mail.ru", "host": "mail.ru", "group": "Почта"},
            {"id": "gmail", "label": "Gmail", "host": "mail.google.com", "group": "Почта"},
            {"id": "vk", "label": "ВКонтакте", "host": "vk.com", "group": "Соцсети"},
            {"id": "telegram", "label": "Telegram", "host": "web.telegram.org", "group": "Мессенджеры"},
            {"id": "whatsapp", "label": "WhatsApp", "host": "web.whatsapp.com", "group": "Мессенджеры"},
            {"id": "max", "label": "MAX", "host": "max.ru", "group": "Мессенджеры"},
            {"id": "youtube", "label": "YouTube", "host": "www.youtube.com", "group": "Видео"},
            {"id": "rutube", "label": "Rutube", "host": "rutube.ru", "group": "Видео"},
            {"id": "kinopoisk", "label": "Кинопоиск", "host": "www.kinopoisk.ru", "group": "Видео"},
            {"id": "wildberries", "label": "Wildberries", "host": "www.wildberries.ru", "group": "Магазины"},
            {"id": "ozon", "label": "Ozon", "host": "www.ozon.ru", "group": "Магазины"},
            {"id": "rustore", "label": "RuStore", "host": "www.rustore.ru", "group": "Магазины приложений"},
            {"id": "winupdate", "label": "Обновления Windows", "host": "www.microsoft.com", "group": "Система"},
            {"id": "cloudflare", "label": "Cloudflare (мировой CDN)", "host": "www.cloudflare.com", "group": "Мировые сервисы"},
            {"id": "github", "label": "GitHub", "host": "github.com", "group": "Мировые сервисы"}
          ],
          "throughputTargets": [
            {"id": "cf", "label": "мировой CDN (Cloudflare)", "url": "https://speed.cloudflare.com/__down?bytes=3000000", "bytes": 3000000}
          ]
        }
    """.trimIndent()

    /** Каталог из кеша, сети или зашитого резерва. Сеть с таймаутом. */
    suspend fun load(context: Context, base: String, appId: String): Catalogue = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY_JSON, null)
        // 0 when nothing was ever saved, so the age check below fails and a fetch is tried.
        val fetchedAt = prefs.getLong(KEY_FETCHED, 0L)
        // Example: a copy fetched three days ago is about 259,200,000 ms old, below TTL_MS, so no
        // network call is made. A fresh copy that no longer parses falls through to the fetch.
        if (cached != null && System.currentTimeMillis() - fetchedAt < TTL_MS) {
            parse(cached)?.let { return@withContext it }
        }
        val fresh = fetch(base, appId)
        if (fresh != null) {
            parse(fresh)?.let {
                // The text is stored only after it parsed, and the new timestamp restarts the TTL;
                // apply writes in the background.
                prefs.edit().putString(KEY_JSON, fresh).putLong(KEY_FETCHED, System.currentTimeMillis()).apply()
                return@withContext it
            }
        }
        // Сеть не помогла, берём кеш любого возраста
        cached?.let { parse(it)?.let { t -> return@withContext t } }
        // The embedded text has a non-empty targets array, so parse returns non-null and the
        // assertion holds as long as that text stays valid.
        parse(EMBEDDED_JSON)!!
    }

    /** Зашитый каталог без обращения к кешу и сети. */
    fun embedded(): Catalogue = parse(EMBEDDED_JSON)!!

    /** Запрос /api/targets. JSON или null. */
    internal fun fetch(base: String, appId: String): String? = try {
        // Any failure here or below, including a malformed base, becomes null through the catch.
        val conn = (URL("$base/api/targets?app=$appId").openConnection() as HttpURLConnection).apply {
            // 5 s to connect and 5 s per read; a timeout throws and also yields null.
            connectTimeout = 5_000
            readTimeout = 5_000
            setRequestProperty("User-Agent", "solletor-android/1.0")
        }
        // At most 256 × 1024 = 262,144 bytes are read, so a longer body is cut off and then fails
        // to parse. For HTTP error statuses inputStream throws, which also gives null.
        conn.inputStream.use { String(it.readNBytes(256 * 1024), Charsets.UTF_8) }
    } catch (_: Exception) { null }

    /** Разбор полного каталога. Каталог без targets считается непригодным. */
    internal fun parse(text: String): Catalogue? = try {
        val root = JSONObject(text)
        val targets = ArrayList<Target>()
        // getJSONArray throws when targets is absent, and the catch turns that into null.
        val arr = root.getJSONArray("targets")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            targets.add(
                Target(
                    id = o.getString("id"),
                    label = o.getString("label"),
                    host = o.getString("host"),
                    group = o.optString("group", ""),
                ),
            )
        }
        // Optional fields get defaults. pingHost falls back to checkpoint.example when
        // traceTargets is missing or empty, or its first host is blank. takeIf turns an empty
        // targets list into null, so load moves on to the next source.
        Catalogue(
            version = root.optInt("version", 0),
            speedBase = root.optString("speedBase", "https://checkpoint.example"),
            // Хост пинга: первый узел трассировки.
            pingHost = root.optJSONArray("traceTargets")?.optJSONObject(0)
                ?.optString("host")?.ifBlank { null } ?: "checkpoint.example",
            traceTargets = servers(root, "traceTargets", "host"),
            dnsServers = servers(root, "dnsServers", "ip"),
            dohServers = servers(root, "dohServers", "url"),
            targets = targets,
            throughput = throughput(root),
        ).takeIf { it.targets.isNotEmpty() }
    } catch (_: Exception) { null }

    /** Серверы из массива [key]; записи с пустым [valueField] пропускаются. */
    private fun servers(root: JSONObject, key: String, valueField: String): List<Server> {
        // A missing array gives an empty list instead of rejecting the catalogue.
        val arr = root.optJSONArray(key) ?: return emptyList()
        val out = ArrayList<Server>()
        for (i in 0 until arr.length()) {
            // A non-object element throws, and the exception reaches parse's catch, which discards
            // the whole catalogue.
            val o = arr.getJSONObject(i)
            val value = o.optString(valueField)
            // Blank or missing values are skipped, so each kept Server has a usable value.
            if (value.isBlank()) continue
            out.add(Server(o.optString("id", i.toString()), o.optString("label", value), value))
        }
        return out
    }

    /**
     * Reads throughputTargets, defaulting the label to "ресурс" and the size to 3,000,000 bytes.
     */
    private fun throughput(root: JSONObject): List<Throughput> {
        val arr = root.optJSONArray("throughputTargets") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Throughput(
                id = o.optString("id", i.toString()),
                label = o.optString("label", "ресурс"),
                url = o.optString("url"),
                bytes = o.optLong("bytes", 3_000_000L),
            )
        }.filter { it.url.isNotBlank() }
    }
}
