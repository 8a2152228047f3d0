/*
 * Turns the findings of a Verdict into short Russian hints for the user, and condenses measured
 * Facts into one line to read out to the provider. advise walks the findings in their given order.
 * It tries an exact id match first, then the prefix table, drops repeated texts, and stops at
 * MAX_ADVICE. supportLine only reads whichever measurements are present. Both lookup tables are
 * read-only, so the object holds no mutable state.
 */
package ru.solletor.app.rules

/**
 * Подсказки по типовым причинам. Чистый текст, одна-две фразы:
 * что сделать самому и кому звонить.
 */
object Advice {

    /**
     * Exact-id table; an id missing here is then tried against BY_PREFIX, and ids found in neither
     * yield no hint.
     */
    private val BY_FINDING = mapOf(
        "link.none" to "Включите Wi-Fi или передачу данных: сейчас телефон не подключён ни к одной сети.",
        "link.apipa" to "Переподключитесь к сети, а если адрес так и не появится — перезагрузите роутер.",
        "link.noip" to "Забудьте сеть и подключитесь заново — телефон не получил адрес.",
        "link.nogw" to "Проверьте настройки этой сети: адрес прописан вручную и неполно, верните «DHCP».",
        "gw.dead" to "Перезагрузите роутер, подождите две минуты и повторите проверку.",
        "gw.loss" to "Подойдите ближе к роутеру, уберите преграды или перейдите на 5 ГГц и повторите проверку.",
        "wifi.slow" to "Подойдите ближе к роутеру или подключитесь к сети 5 ГГц: сейчас потолок задаёт воздух, а не провайдер.",
        "wifi.weak" to "Переставьте роутер выше и дальше от стен и металла — сигнал у края покрытия.",
        "host.proxy" to "Снимите прокси в настройках этой сети Wi-Fi: «Настройки → Wi-Fi → сеть → Дополнительно → Прокси» → «Нет».",
        "host.clock" to "Включите автоматические дату и время: «Настройки → Система → Дата и время».",
        "host.privatedns" to "Отключите частный DNS: «Настройки → Сеть и интернет → Частный DNS» → «Автоматически».",
        "host.tlsmitm" to "Не вводите пароли в этой сети: трафик HTTPS кто-то расшифровывает.",
        "net.down" to "Перезагрузите роутер и подождите две минуты; если связь не вернётся — звоните провайдеру, на мобильном интернете проверьте передачу данных и остаток пакета.",
        "net.loss" to "Сообщите провайдеру процент потерь и время проверки — это готовая заявка.",
        "net.hop" to "Назовите провайдеру номер узла, с которого начинаются потери: по нему находят участок.",
        "load.bloat" to "Ограничьте закачки или включите на роутере «умную очередь» (SQM/QoS): канал переполняется собственными загрузками.",
        "load.traffic" to "Дождитесь окончания фоновых закачек и обновлений, затем повторите проверку.",
        "mtu.blackhole" to "Сообщите провайдеру: крупные пакеты пропадают без уведомления. Временно помогает уменьшение MTU на роутере до 1400.",
        "mtu.low" to "Проверьте MTU на роутере: обычно 1500, с PPPoE 1492; такое маленькое значение — повод спросить провайдера.",
        "dns.fail" to "Пропишите на роутере DNS 1.1.1.1 и 8.8.8.8 либо включите частный DNS в настройках телефона.",
        "dns.slow" to "Смените DNS на роутере: сейчас имена разрешаются слишком долго.",
        "dns.hijack" to "Учтите, что смена DNS в этой сети ничего не изменит — запросы перехватываются по дороге.",
        "dns.mismatch" to "Проверьте адрес сайта через другой DNS: ответы расходятся.",
        "dns.doh" to "Если браузер не открывает сайты, выключите в нём «безопасный DNS» (DoH): в этой сети он не проходит.",
        "filter.quic" to "Если видео буферизуется, попробуйте другой браузер или выключите в нём HTTP/3 (QUIC).",
        "filter.captive" to "Откройте любую страницу по http:// и выполните вход в сети.",
        "filter.many" to "Ваш интернет исправен: перечисленные сервисы не пускает фильтр. Обращаться к провайдеру по этому поводу бесполезно.",
        "filter.one" to "Это ограничение доступа к одному сервису, а не поломка связи.",
        "cert.russian" to "Установите корневой сертификат Минцифры (инструкция на gosuslugi.ru) или открывайте такие сайты в Яндекс.Браузере.",
        "cert.untrusted" to "Не вводите пароли на этих сайтах, пока сертификат не в порядке: трафик может расшифровывать кто-то посторонний.",
        "nat.carrier" to "Если нужны камеры, торренты или проброс портов — закажите у оператора «белый» адрес.",
        "nat.double" to "Оставьте один роутер маршрутизатором, второй переведите в режим точки доступа.",
        "nat.vpn" to "Для проверки самой линии отключите VPN и повторите проверку.",
        "speed.short" to "Померьте скорость рядом с роутером и без параллельных закачек; если недобор останется — это вопрос к провайдеру.",
        "speed.dead" to "Перезагрузите роутер или переподключитесь к сети; на мобильном интернете проверьте остаток пакета трафика.",
    )

    /** Подсказки для id, которые начинаются с ключа. */
    private val BY_PREFIX = mapOf(
        "filter.throttle" to "Скорость с этого ресурса заметно ниже скорости канала — режут именно его. Ни роутер, ни оператор тут не помогут.",
    )

    fun advise(verdict: Verdict): List<String> {
        val out = mutableListOf<String>()
        for (f in verdict.findings) {
            // An exact match wins, so "net.loss" resolves here directly, while an id such as
            // "filter.throttle.video" misses the exact table and matches the prefix entry.
            val text = BY_FINDING[f.id] ?: byPrefix(f.id)
            // Different findings can map to the same text, for example two ids sharing the
            // throttle prefix; the text is added once, at the position of the first such finding.
            if (text != null && text !in out) out += text
            // The check runs after each addition, so the list never exceeds 8 entries; findings
            // with unknown ids add nothing and do not count toward the limit.
            if (out.size >= MAX_ADVICE) break
        }
        // The fallback applies whenever no finding produced a text, including when findings exist
        // but none of their ids is known.
        if (out.isEmpty()) {
            out += "Ничего чинить не нужно. Если проблема повторяется, запустите проверку в тот момент, когда она есть."
        }
        return out
    }

    /**
     * mapOf keeps insertion order, so if several prefixes matched, the one listed first would win.
     */
    private fun byPrefix(id: String): String? =
        BY_PREFIX.entries.firstOrNull { id.startsWith(it.key) }?.value

    const val MAX_ADVICE = 8

    /**
     * Короткая сводка цифр для разговора с провайдером: что мы увидели,
     * одной строкой.
     */
    fun supportLine(facts: Facts, verdict: Verdict): String {
        val parts = mutableListOf<String>()
        // One decimal place; 2.345 prints as "2.3". format uses the default locale, so the
        // separator may be a comma.
        facts.internet?.let { parts += "потери ${"%.1f".format(it.lossPct)}%" }
        // avgMs may be null even when internet is present; "%.0f" rounds, so 12.6 becomes "13".
        facts.internet?.avgMs?.let { parts += "задержка ${"%.0f".format(it)} мс" }
        facts.speed.down?.let { parts += "скорость ${"%.0f".format(it.mbps)} Мбит/с вниз" }
        // This part carries no "скорость" label and relies on following the download part; if
        // download is missing, it appears alone.
        facts.speed.up?.let { parts += "${"%.0f".format(it.mbps)} вверх" }
        // Exact id comparison only, unlike the prefix lookup in advise.
        if (verdict.findings.any { it.id == "net.hop" }) {
            parts += "потери начинаются на промежуточном узле"
        }
        // Parts are joined in the order added, for example "потери 2.3%; задержка 13 мс; скорость
        // 95 Мбит/с вниз; 40 вверх".
        return if (parts.isEmpty()) "числа не собраны" else parts.joinToString("; ")
    }
}
