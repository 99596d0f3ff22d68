#!/bin/sh
# Stand-in for the macOS helper executable "<App>/Contents/Resources/Charles Proxy Settings", which
# reads and changes the network services' proxy settings. Keeps the settings in a file next to
# itself: no argument prints them, --enable HTTP SOCKS BYPASS sets the proxy, --restore reads the
# lines to put back from its input, --test reports that it has its privileges.
state="$0.state"
case "$1" in
	--test) exit 0 ;;
	--enable) printf 'Wi-Fi http=127.0.0.1:%s socks=127.0.0.1:%s bypass=%s\n' "$2" "$3" "$4" > "$state" ;;
	--restore) cat > "$state" ;;
	"") if [ -f "$state" ]; then cat "$state"; else echo "Wi-Fi direct"; fi ;;
	*) exit 2 ;;
esac
