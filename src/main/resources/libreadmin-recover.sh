#!/bin/sh
# libreadmin recover: run as root in a hosting company's rescue system to get back into a server
# one is locked out of. The app uploads it to /root and runs `bash /root/libreadmin-recover.sh CMD`;
# it reads the LP:KEY=value lines printed here and the exit code (RecoveryRun, RescueAnswer).
#
#   probe   finds the server's disk: LP:ENCRYPTED=yes|no, and for a plain one LP:PLAIN=<root device>.
#           Changes nothing on the disk.
#   open    the disk password on stdin ("none" for a plain disk): opens the LUKS container, activates
#           LVM, mounts the server's root at /mnt/libreadmin (with /boot, and /dev /proc /sys bound
#           in for chroot) and prints LP:HOSTNAME. Exit 10: wrong password; 12: no Linux root
#           found; 13: no cryptsetup and it could not be installed; other codes with LP:NOTE.
#   fix     on the open disk, puts access back:
#             --user U              (repeatable) the accounts --ssh-key-b64 goes to
#             --ssh-key-b64 B64     a public key line added to each user's ~/.ssh/authorized_keys
#             --unlock-key-b64 B64  a key line added to dropbear-initramfs' authorized_keys, then
#                                   the initramfs is rebuilt (LP:UNLOCK=none when there is none)
#             --root-password       a new root password read from stdin, set with chpasswd
#           A copy is kept beside each changed file. Exit 20: the initramfs did not rebuild (the
#           key file was put back); 21: a change did not check out afterwards. Prints
#           LP:CHANGED=<list> and LP:WARN=<text>.
#   close   unmounts what open mounted, deactivates the LVM it activated and closes LUKS. Exit 1
#           with LP:NOTE when something is busy. Safe to run when nothing is open.
#
# Every run ends with LP:RESULT=ok, or LP:NOTE=<why> and a non-zero exit. Passwords are never
# printed; they only ever arrive on stdin.

PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH
LC_ALL=C; export LC_ALL; unset LANG LANGUAGE

MNT=/mnt/libreadmin                     # where the server's root is mounted
CRYPT=libreadmin-disk                   # the opened LUKS container, until renamed after crypttab
STATE=/run/libreadmin-recover.state     # what was activated: "vg NAME" and "crypt NAME" lines
BAK=libreadmin-$(date +%Y%m%d-%H%M%S)   # suffix of the copies kept beside changed files

say() { printf 'LP:%s=%s\n' "$1" "$2"; }

# The devices holding a file system of type $1.
of_type() { blkid -c /dev/null -o device -t TYPE="$1" 2>/dev/null; }

# Activates each volume group with no active volume yet, and notes it for close.
lvm_on() {
    command -v vgchange >/dev/null 2>&1 || return 0
    for vg in $(vgs --noheadings -o vg_name 2>/dev/null); do
        if ! lvs --noheadings -o lv_attr "$vg" 2>/dev/null | awk '{ if (substr($1, 5, 1) == "a") a = 1 } END { exit !a }'; then
            vgchange -ay "$vg" >&2 && echo "vg $vg" >>"$STATE"
        fi
    done
}

# Prints the device of the server's root file system. Each candidate is mounted read-only on $1
# to look; the one found stays mounted there (unless it already was, on $MNT).
find_root() {
    for t in ext4 xfs btrfs ext3 ext2; do
        for dev in $(of_type "$t"); do
            at=$(findmnt -rno TARGET -S "$dev" 2>/dev/null | head -n 1)
            if [ "$at" = "$MNT" ]; then echo "$dev"; return 0; fi
            [ -n "$at" ] && continue                 # in use by the rescue system itself
            mount -o ro "$dev" "$1" 2>/dev/null || continue
            if [ -f "$1/etc/fstab" ] && { [ -e "$1/etc/os-release" ] || [ -L "$1/etc/os-release" ]; }; then
                echo "$dev"; return 0
            fi
            umount "$1"
        done
    done
    return 1
}

# The device a fstab or crypttab source names (UUID=, LABEL=, PARTUUID=, PARTLABEL= or a path).
source_dev() {
    case $1 in
        *=*) findfs "$1" 2>/dev/null ;;
        *) echo "$1" ;;
    esac
}

probe() {
    if [ -n "$(of_type crypto_LUKS)" ]; then
        say ENCRYPTED yes; say RESULT ok; return 0
    fi
    lvm_on
    d=$(mktemp -d) || { say NOTE "The rescue system could not make a folder to look in."; return 1; }
    dev=$(find_root "$d")
    mountpoint -q "$d" && umount "$d"
    rmdir "$d"
    if [ -z "$dev" ]; then
        say NOTE "No disk with a Linux system was found on this server."; return 1
    fi
    say ENCRYPTED no; say PLAIN "$dev"; say RESULT ok
}

# Undoes a failed open, then says why.
undo() { close >/dev/null 2>&1; say NOTE "$2"; exit "$1"; }

open() {
    IFS= read -r pw || true
    close >/dev/null 2>&1 || { say NOTE "The disk is still in use from an earlier run. Restart the rescue system and try again."; exit 1; }
    : >"$STATE"
    luks=$(of_type crypto_LUKS)
    if [ -n "$luks" ]; then
        if ! command -v cryptsetup >/dev/null 2>&1 || ! command -v vgchange >/dev/null 2>&1; then
            { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cryptsetup lvm2; } >&2 2>&1
        fi
        command -v cryptsetup >/dev/null 2>&1 || { say NOTE "cryptsetup is missing and could not be installed."; exit 13; }
        opened= rc=2
        for dev in $luks; do
            printf '%s' "$pw" | cryptsetup open --type luks --key-file=- "$dev" "$CRYPT" >&2
            r=$?
            if [ $r = 0 ]; then opened=$dev; break; fi
            [ $r = 2 ] || rc=$r
        done
        pw=
        if [ -z "$opened" ]; then
            [ $rc = 2 ] && { say NOTE "The disk password is wrong."; exit 10; }
            say NOTE "cryptsetup could not open the disk (code $rc)."; exit 11
        fi
        echo "crypt $CRYPT" >>"$STATE"
    fi
    lvm_on
    mkdir -p "$MNT" || undo 11 "The rescue system could not make $MNT."
    root=$(find_root "$MNT")
    [ -n "$root" ] || undo 12 "No Linux system was found on the disk."
    mount -o remount,rw "$MNT" || undo 11 "The server's system could not be mounted for writing."

    # The server's initramfs is built for the container name its crypttab gives.
    if [ -n "$opened" ] && [ -f "$MNT/etc/crypttab" ]; then
        me=$(readlink -f "$opened")
        while read -r name src _; do
            case $name in ''|\#*) continue ;; esac
            d=$(source_dev "$src")
            if [ -n "$d" ] && [ "$(readlink -f "$d")" = "$me" ]; then
                if [ "$name" != "$CRYPT" ] && dmsetup rename "$CRYPT" "$name" >&2; then
                    sed -i "s/^crypt .*/crypt $name/" "$STATE"
                fi
                break
            fi
        done <"$MNT/etc/crypttab"
    fi

    boot=$(awk '$1 !~ /^#/ && $2 == "/boot" { print $1; exit }' "$MNT/etc/fstab")
    if [ -n "$boot" ]; then
        mount "$(source_dev "$boot")" "$MNT/boot" || undo 11 "The server's /boot could not be mounted."
    fi
    for d in dev proc sys; do
        mount --bind "/$d" "$MNT/$d" || undo 11 "/$d could not be bound into the server's system."
    done
    say HOSTNAME "$(head -n 1 "$MNT/etc/hostname" 2>/dev/null | tr -d ' \r')"
    say RESULT ok
}

# Adds the key line $2 to the authorized_keys file $1 unless its key is there, and sets the file to
# owner $3 (uid:gid) and mode 600. Prints "added" when the line went in.
add_key() {
    if ! grep -qF -- "$(printf '%s\n' "$2" | awk '{ print $2 }')" "$1" 2>/dev/null; then
        if [ -f "$1" ]; then
            cp -p "$1" "$1.$BAK" || return 1
            [ -z "$(tail -c 1 "$1")" ] || echo >>"$1"
        fi
        printf '%s\n' "$2" >>"$1" || return 1
        echo added
    fi
    chown "$3" "$1" && chmod 600 "$1"
}

# True when the authorized_keys file $1 holds the key of line $2, with owner $3 and mode 600.
has_key() {
    grep -qF -- "$(printf '%s\n' "$2" | awk '{ print $2 }')" "$1" &&
        [ "$(stat -c '%u:%g %a' "$1")" = "$3 600" ]
}

fix() {
    users= key= ukey= rootpw=no
    while [ $# -gt 0 ]; do
        case $1 in
            --user) users="$users $2"; shift 2 || break ;;
            --ssh-key-b64) key=$(printf '%s' "$2" | base64 -d | head -n 1 | tr -d '\r'); shift 2 || break ;;
            --unlock-key-b64) ukey=$(printf '%s' "$2" | base64 -d | head -n 1 | tr -d '\r'); shift 2 || break ;;
            --root-password) rootpw=yes; shift ;;
            *) say NOTE "Unknown option $1."; exit 2 ;;
        esac
    done
    if [ $rootpw = yes ]; then
        IFS= read -r newpw || true
        [ -n "$newpw" ] || { say NOTE "No root password was given."; exit 2; }
    fi
    mountpoint -q "$MNT" || { say NOTE "The server's disk is not open."; exit 1; }
    changed= warn=

    if [ -n "$key" ]; then
        for u in $users; do
            ent=$(awk -F: -v u="$u" '$1 == u { print $3 ":" $4 " " $6; exit }' "$MNT/etc/passwd")
            if [ -z "$ent" ]; then warn="${warn:+$warn; }there is no user $u on the server"; continue; fi
            own=${ent%% *}; home=${ent#* }
            if [ ! -d "$MNT$home" ]; then warn="${warn:+$warn; }$u has no home folder on the server's disk"; continue; fi
            d=$MNT$home/.ssh; f=$d/authorized_keys
            { mkdir -p "$d" && chown "$own" "$d" && chmod 700 "$d"; } || { say NOTE "$u's .ssh folder could not be made."; exit 1; }
            a=$(add_key "$f" "$key" "$own") || { say NOTE "The key could not be added for $u."; exit 1; }
            has_key "$f" "$key" "$own" && [ "$(stat -c '%u:%g %a' "$d")" = "$own 700" ] ||
                { say NOTE "The key for $u did not check out."; exit 21; }
            [ -n "$a" ] && changed="$changed key:$u"
        done
    fi

    if [ -n "$ukey" ]; then
        ud=
        for d in "$MNT/etc/dropbear/initramfs" "$MNT/etc/dropbear-initramfs"; do
            if [ -d "$d" ]; then ud=$d; break; fi
        done
        if [ -z "$ud" ]; then
            say UNLOCK none
        else
            f=$ud/authorized_keys
            had=no; [ -f "$f" ] && had=yes
            a=$(add_key "$f" "$ukey" 0:0) || { say NOTE "The unlock key could not be added."; exit 1; }
            if ! chroot "$MNT" update-initramfs -u >&2 2>&1; then
                if [ -n "$a" ]; then
                    if [ $had = yes ]; then cp -p "$f.$BAK" "$f"; else rm -f "$f"; fi
                fi
                say NOTE "The initramfs did not rebuild; the unlock key file was put back."; exit 20
            fi
            has_key "$f" "$ukey" 0:0 && [ -n "$(find "$MNT/boot" -maxdepth 1 -name 'initrd.img-*' -newer "$f")" ] ||
                { say NOTE "The unlock key or the rebuilt initramfs did not check out."; exit 21; }
            changed="$changed unlock-key initramfs"
        fi
    fi

    # Last, so that nothing after it can fail once the server has the new password.
    if [ $rootpw = yes ]; then
        s=$MNT/etc/shadow
        old=$(awk -F: '$1 == "root" { print $2 }' "$s")
        cp -p "$s" "$s.$BAK" || { say NOTE "/etc/shadow could not be copied."; exit 1; }
        printf 'root:%s\n' "$newpw" | chroot "$MNT" chpasswd >&2 || { say NOTE "chpasswd did not set the root password."; exit 1; }
        newpw=
        new=$(awk -F: '$1 == "root" { print $2 }' "$s")
        case $new in ''|'!'*|'*'*) say NOTE "The new root password did not check out."; exit 21 ;; esac
        [ "$new" != "$old" ] || { say NOTE "The new root password did not check out."; exit 21; }
        changed="$changed root-password"
    fi

    say CHANGED "$(echo $changed | tr ' ' ',')"
    [ -n "$warn" ] && say WARN "$warn"
    say RESULT ok
}

close() {
    busy=
    for m in $(awk -v m="$MNT" '$2 == m || index($2, m "/") == 1 { print $2 }' /proc/mounts | sort -r); do
        umount "$m" || busy="$busy $m"
    done
    if [ -f "$STATE" ] && [ -z "$busy" ]; then
        for vg in $(awk '$1 == "vg" { print $2 }' "$STATE"); do
            vgchange -an "$vg" >&2 || busy="$busy $vg"
        done
        for c in $(awk '$1 == "crypt" { print $2 }' "$STATE"); do
            if [ -e "/dev/mapper/$c" ]; then cryptsetup close "$c" || busy="$busy $c"; fi
        done
        [ -z "$busy" ] && rm -f "$STATE"
    fi
    if [ -n "$busy" ]; then say NOTE "Still in use:$busy"; return 1; fi
    say RESULT ok
}

case $1 in
    probe) probe ;;
    open) open ;;
    fix) shift; fix "$@" ;;
    close) close ;;
    *) say NOTE "Usage: libreadmin-recover.sh probe|open|fix|close"; exit 2 ;;
esac
