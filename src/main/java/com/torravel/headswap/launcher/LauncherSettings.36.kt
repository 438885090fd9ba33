package com.torravel.headswap.launcher
