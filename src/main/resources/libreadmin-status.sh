#!/bin/sh
# libreadmin status: prints how this server is doing as one line of JSON, read by the app's
# StatusParser. It changes nothing on the server.
#
#   status.sh        light check: load, memory, disks, processor, restart flag, containers, addresses
#   status.sh full   also pending package updates, the running apps and the ZalvoTix state (lp)
#
# Run either as `sh -s [full]` with this text on stdin, or as the forced command of the read-only
# key, where the word "full" arrives in SSH_ORIGINAL_COMMAND. Sizes are KiB, percentages whole
# numbers. A field that cannot be read is left out.

PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH
LC_ALL=C; export LC_ALL; unset LANG LANGUAGE

# Runs a command under a time limit when `timeout` exists.
lim() {
    s=$1; shift
    if command -v timeout >/dev/null 2>&1; then timeout "$s" "$@"; else "$@"; fi
}

# One JSON string from $1: control characters (newlines too) become spaces, \ and " are escaped.
js() {
    if [ -z "$1" ]; then printf '""'; return; fi
    printf '%s' "$1" | tr '\001-\037' ' ' | sed 's/\\/\\\\/g; s/"/\\"/g; s/^ *//; s/ *$//; s/^/"/; s/$/"/'
}

# The JSON object in what a command printed: from the first { to the last }.
obj() {
    awk '{ s = s $0 "\n" }
        END {
            a = index(s, "{"); if (!a) exit
            for (i = length(s); i > a; i--) if (substr(s, i, 1) == "}") { print substr(s, a, i - a + 1); exit }
        }'
}

# Runs `zalvotix WORDS` the way the app does: as the manager user named in the script, with no
# banner, no input and a time limit.
lpcli() {
    lp=$(command -v zalvotix) || return 127
    mgr=$(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "$lp" | head -1)
    if [ -n "$mgr" ] && [ "$mgr" != "$(id -un)" ]; then
        if [ "$(id -u)" = 0 ]; then runuser -u "$mgr" -- env LP_NO_BANNER=1 timeout 20 zalvotix "$@"
        else sudo -n runuser -u "$mgr" -- env LP_NO_BANNER=1 timeout 20 zalvotix "$@"; fi
    else lim 20 env LP_NO_BANNER=1 zalvotix "$@"; fi
}

# Processor use over a short sample: the busy, iowait and steal shares of the whole box, and the
# three processes that used the most, each in percent of one core.
cpu() {
    c1=$(head -n 1 /proc/stat)
    p1=$(cat /proc/[0-9]*/stat 2>/dev/null)
    sleep 0.5 2>/dev/null || sleep 1
    c2=$(head -n 1 /proc/stat)
    p2=$(cat /proc/[0-9]*/stat 2>/dev/null)
    n=$(grep -c '^cpu[0-9]' /proc/stat)
    top=$(printf '%s\n@\n%s\n' "$p1" "$p2" | awk -v n="$n" -v c1="$c1" -v c2="$c2" '
        function tick(f) { return f[2] + f[3] + f[4] + f[5] + f[6] + f[7] + f[8] + f[9] }
        $0 == "@" { after = 1; next }
        {
            r = $0; sub(/^.*\) /, "", r); split(r, f, " ")
            comm = $0; sub(/^[^(]*\(/, "", comm); sub(/\) [^)]*$/, "", comm)
            t = f[12] + f[13]
            if (after) { if ($1 in t0) { d[$1] = t - t0[$1]; nm[$1] = comm } } else t0[$1] = t
        }
        END {
            split(c1, a, " "); split(c2, b, " ")
            tot = tick(b) - tick(a)
            if (tot <= 0) exit
            idle = b[5] - a[5]; io = b[6] - a[6]; st = b[9] - a[9]
            printf "%d %d %d\n", (tot - idle - io) * 100 / tot + 0.5, io * 100 / tot + 0.5, st * 100 / tot + 0.5
            per = tot / (n > 0 ? n : 1)
            for (k = 0; k < 3; k++) {
                best = ""; bv = 0
                for (p in d) if (d[p] > bv) { best = p; bv = d[p] }
                if (best == "") break
                pct = int(bv * 100 / per + 0.5)
                if (pct < 1) break
                print best, pct, nm[best]
                delete d[best]
            }
        }')
    [ -n "$top" ] || return
    printf '%s\n' "$top" | {
        read -r busy io st
        printf '{"busy":%s,"iowait":%s,"steal":%s,"top":[' "$busy" "$io" "$st"
        sep=
        while read -r pid pct comm; do
            owner=$(ls -ld "/proc/$pid" 2>/dev/null | awk '{ print $3 }')
            args=$(tr '\000' ' ' 2>/dev/null < "/proc/$pid/cmdline" | cut -c 1-200)
            printf '%s{"cmd":%s,"args":%s,"user":%s,"pct":%s}' "$sep" "$(js "$comm")" "$(js "$args")" "$(js "$owner")" "$pct"
            sep=,
        done
        printf ']}'
    }
}

# Filled file systems: the root always, and each other local /dev disk once.
disks() {
    d=$(lim 5 df -Pkl 2>/dev/null)
    [ -n "$d" ] || d=$(lim 5 df -Pk 2>/dev/null)
    printf '%s\n' "$d" | awk '
        function q(s,  o, i, c) {
            o = ""
            for (i = 1; i <= length(s); i++) { c = substr(s, i, 1); if (c == "\\" || c == "\"") o = o "\\"; o = o c }
            return "\"" o "\""
        }
        NR == 1 || NF < 6 { next }
        {
            m = substr($0, index($0, " " $6) + 1)
            if ($5 !~ /^[0-9]+%$/) next
            if (m != "/" && ($1 !~ /^\/dev\// || $1 ~ /^\/dev\/loop/)) next
            if ($1 in seen && m != "/") next
            seen[$1] = 1
            pct = $5; sub(/%/, "", pct)
            e = "{\"m\":" q(m) ",\"pct\":" pct ",\"size\":" $2 ",\"used\":" $3 "}"
            if (m == "/") out = e (out == "" ? "" : "," out); else out = out (out == "" ? "" : ",") e
        }
        END { printf "[%s]", out }'
}

# Container counts, when docker is here and answers.
docker_counts() {
    command -v docker >/dev/null 2>&1 || return
    dk=$(lim 8 docker ps -a --format '{{.Status}}' 2>/dev/null) || return
    printf '%s\n' "$dk" | awk '
        /^Up/ { r++; if (/\(unhealthy\)/) u++ }
        /^Exited/ { e++ }
        END { printf "{\"running\":%d,\"unhealthy\":%d,\"exited\":%d}", r, u, e }'
}

# The box's own public addresses and its system name.
net() {
    v4= v6=
    if command -v ip >/dev/null 2>&1; then
        v4=$(ip -4 -o addr show scope global 2>/dev/null | awk '{ sub(/\/.*/, "", $4); print $4 }' |
            grep -Ev '^(10\.|127\.|169\.254\.|192\.168\.|172\.(1[6-9]|2[0-9]|3[01])\.|100\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\.)' | head -n 1)
        v6=$(ip -6 -o addr show scope global 2>/dev/null | grep -Ev 'temporary|deprecated|tentative' |
            awk '{ sub(/\/.*/, "", $4); print $4 }' | grep -Eiv '^f[cd]' | head -n 1)
    fi
    os=$(sed -n 's/^PRETTY_NAME=//p' /etc/os-release 2>/dev/null | head -n 1 | sed 's/^"\(.*\)"$/\1/; s/^'"'"'\(.*\)'"'"'$/\1/')
    printf '{"v4":%s,"v6":%s,"os":%s}' "$(js "$v4")" "$(js "$v6")" "$(js "$os")"
}

# Packages waiting, as apt would install them now.
updates() {
    command -v apt-get >/dev/null 2>&1 || return
    a=$(lim 25 apt-get -s -o Debug::NoLocking=true upgrade 2>/dev/null) || return
    printf '%s\n' "$a" | grep -c '^Inst '
}

# What runs here: ZalvoTix itself, LibreBackup's service, and each compose project with a running
# container. Nothing when docker is here but does not answer (no access), so a partial list never
# stands in for the whole one.
apps() {
    dp=
    if command -v docker >/dev/null 2>&1; then
        dp=$(lim 8 docker ps --format '{{.Label "com.docker.compose.project"}}' 2>/dev/null) || return
    fi
    {
        command -v zalvotix >/dev/null 2>&1 && echo zalvotix
        command -v systemctl >/dev/null 2>&1 && systemctl is-active --quiet backupsink 2>/dev/null && echo backupsink
        printf '%s\n' "$dp"
    } | awk 'NF && !($1 in s) { s[$1] = 1; o = o (o == "" ? "" : " ") $1 } END { print o }'
}

# ZalvoTix's maintenance and security documents, each carried as a JSON string.
lpstate() {
    command -v zalvotix >/dev/null 2>&1 || return
    m=$(lpcli system maintenance status --json 2>/dev/null | obj)
    s=$(lpcli security status --json 2>/dev/null | obj)
    [ -n "$m$s" ] || return
    o=
    [ -n "$m" ] && o="\"maintenance\":$(js "$m")"
    [ -n "$s" ] && o="$o${o:+,}\"security\":$(js "$s")"
    printf '{%s}' "$o"
}

main() {
    full=
    case " $* $SSH_ORIGINAL_COMMAND " in *" full "*) full=1 ;; esac

    host=$(cat /proc/sys/kernel/hostname 2>/dev/null || hostname 2>/dev/null)
    read up _ < /proc/uptime
    read l1 l5 l15 _ < /proc/loadavg
    cpus=$(nproc 2>/dev/null || getconf _NPROCESSORS_ONLN 2>/dev/null || grep -c '^processor' /proc/cpuinfo)
    mem=$(awk '/^MemTotal:/ { t = $2 } /^MemAvailable:/ { a = $2 } /^MemFree:/ { f = $2 } /^Buffers:/ { b = $2 }
        /^Cached:/ { c = $2 } /^SwapTotal:/ { st = $2 } /^SwapFree:/ { sf = $2 }
        END { if (a == "") a = f + b + c; printf "{\"total\":%s,\"avail\":%s,\"swapTotal\":%s,\"swapFree\":%s}", t + 0, a + 0, st + 0, sf + 0 }' /proc/meminfo)

    out="{\"v\":1,\"host\":$(js "$host"),\"up\":${up%%.*},\"load\":[$l1,$l5,$l15]"
    case "$cpus" in ''|*[!0-9]*) ;; *) out="$out,\"cpus\":$cpus" ;; esac
    out="$out,\"mem\":$mem,\"disks\":$(disks)"
    c=$(cpu); [ -n "$c" ] && out="$out,\"cpu\":$c"

    if [ -f /var/run/reboot-required ] || [ -f /run/reboot-required ]; then
        out="$out,\"reboot\":true"
        why=$(cat /var/run/reboot-required.pkgs /run/reboot-required.pkgs 2>/dev/null | head -n 50)
        [ -n "$why" ] && out="$out,\"rebootWhy\":$(js "$why")"
    else
        out="$out,\"reboot\":false"
    fi

    d=$(docker_counts); [ -n "$d" ] && out="$out,\"docker\":$d"
    out="$out,\"net\":$(net)"

    if [ -n "$full" ]; then
        u=$(updates); [ -n "$u" ] && out="$out,\"updates\":$u"
        a=$(apps) && out="$out,\"apps\":$(js "$a")"
        l=$(lpstate); [ -n "$l" ] && out="$out,\"lp\":$l"
    fi

    printf '%s}\n' "$out"
}

# The whole run reads nothing from stdin: under `sh -s` that is where the rest of this text is.
main "$@" </dev/null
exit 0
