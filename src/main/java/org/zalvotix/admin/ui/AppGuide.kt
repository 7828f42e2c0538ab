package org.zalvotix.admin.ui

/**
 * Which installable apps have a page on the wiki. Unknown slugs show no
 * link rather than a wrong one.
 */
object AppGuide {
    /**
     * Slugs must match the wiki page names exactly. Matching is case-sensitive, so "Jellyfin" gets
     * null. An app listed here without a page would show a broken link. An app left out just shows
     * no link.
     */
    private val SLUGS = setOf(
        "adguard", "audiobookshelf", "authelia", "backupsink", "bazarr", "bookstack",
        "connect", "connect_accounts", "crowdsec", "cryptpad", "dashy", "decypharr",
        "drawio", "files", "fmd", "forgejo", "friendica", "funkwhale", "gitea",
        "gluetun", "grafana", "headscale", "homeassistant", "immich", "invidious",
        "ittools", "jellyfin", "jitsimeet", "kavita", "libremoney", "zalvotix_ip",
        "librepost", "librestun", "libretranslate", "librevault", "linkding",
        "mastodon", "matrix", "mattermost", "mobilizon", "mosquitto", "navidrome",
        "nextcloud", "nodered", "ntfy", "ollama", "onlyoffice", "openclaw",
        "openwakeword", "openwebui", "owncast", "owncloud", "pairdrop", "paperless",
        "peertube", "pihole", "piper", "privatebin", "prometheus", "prowlarr",
        "radarr", "rallly", "redlib", "rocketchat", "screego", "searxng", "seerr",
        "snappymail", "sonarr", "soundcloak", "speedtest", "stalwart", "stirlingpdf",
        "stoat", "syncthing", "traefik", "trilium", "trivy", "unbound", "uptimekuma",
        "vane", "vaultwarden", "vikunja", "whisper", "wireguard", "writefreely",
        "zigbee2mqtt", "zulip",
    )

    /** The wiki page for an app, or null when we don't know where it is yet. */
    fun url(app: String): String? =
        if (app in SLUGS) "https://wiki.project.example/apps/$app/" else null
}
