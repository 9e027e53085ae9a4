var bundled = true;
