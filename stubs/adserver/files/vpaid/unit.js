// VPAID unit of the stand-in: under test no script runs, so it does nothing.
