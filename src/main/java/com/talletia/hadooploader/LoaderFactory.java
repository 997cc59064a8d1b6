package com.talletia.hadooploader;

import com.talletia.hadooploader.checker.Checker;

/**
 * Create single file loader according to the rule type and check file. Integrate
 * the checker with proper loader
 */
class LoaderFactory {

	private LoaderFactory() {
	}

	/**
	 * create normal loader or integrate it with check program based on whether
	 * ok file checking is enabled for the rule.
	 */
	static Loader createSingleHDFSFileLoader(Rule rule, String filePathName,
			String filePath, String hdfsPath, OkFile okFile) {
		// With ok-file checking, the loader uploads the data file named in the ok file. The
		// wrapper keeps the ok file name, and the replace flag also comes from the ok file.
		if (rule.getCheckOkFileEnable()) {
			NormalSingleHDFSFileLoader normalSingleHDFSFileLoader = new NormalSingleHDFSFileLoader(
					rule, okFile.getDataFileNameWithPath(), filePath, hdfsPath);
			normalSingleHDFSFileLoader.setReplaceFlag(okFile.getReplaceFlag());
			WithCheckLoader withCheckLoader = new WithCheckLoader(
					normalSingleHDFSFileLoader,
					filePathName);
			Checker checker = rule.getCheckFileClassInstance();
			// When the rule supplies no checker, the wrapper is returned without one.
			if (null != checker) {
				withCheckLoader.setChecker(checker);
			}
			return withCheckLoader;
		} else {
			return new NormalSingleHDFSFileLoader(rule, filePathName, filePath,
					hdfsPath);
		}
	}
}
