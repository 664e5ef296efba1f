#!/bin/sh
# Browser for the tests (BROWSER, used by xdg-open): records the URL it is asked to open.
echo "$1" >> target/browser-urls.txt
