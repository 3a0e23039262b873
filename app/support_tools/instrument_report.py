# Support tool: writes a short report of this computer into instrument_report.txt in the support
# tools folder (the folder it is run in).
import platform
import time

with open("instrument_report.txt", "w") as report:
    report.write("Support tool run at %s\n" % time.strftime("%Y-%m-%d %H:%M:%S"))
    report.write("Host: %s (%s %s)\n" % (platform.node(), platform.system(), platform.release()))
print("instrument_report.txt written")
